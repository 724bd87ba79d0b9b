/*
 * Serves provinces from an in-memory list held by each instance, which setProvinces must fill
 * before either lookup or both fail on a null list.
 */
package vn.bravotra.account.service.impl;

import java.util.ArrayList;
import java.util.List;

import vn.bravotra.account.model.Province;
import vn.bravotra.account.service.ProvinceManager;

public class ProvinceManagerImpl implements ProvinceManager {
    private List<Province> provinces;

    public void setProvinces(List<Province> newProvinces) {
        provinces = newProvinces;
    }

    @Override
    public Province find(String code) {
        for(Province province : provinces) {
            if (code.equalsIgnoreCase(province.getCode())) {
                return province;
            }
        }
        return null;
    }

    @Override
    public List<Province> findAllProvince() {
        List<Province> rs = new ArrayList<Province>();
        final int status = 1;
        for(Province province : provinces) {
            if (status == province.getStatus()) {
                rs.add(province);
            }
        }
        return rs;
    }
}
