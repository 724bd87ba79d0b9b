/*
 * Exposes a lookup of one province by its code and a list of all active provinces; it is published
 * under the bean name "provinceDAO".
 */
package vn.bravotra.account.service;

import java.util.List;

import vn.bravotra.account.model.Province;

public interface ProvinceManager {
    final static String BEAN_NAME = "provinceDAO";
    
    public Province find(String code);
    
    public List<Province> findAllProvince();
}
