package vn.bravotra.gamification;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.Account;
import vn.bravotra.gamification.model.CardItem;
import vn.bravotra.gamification.model.ExpLog;
import vn.bravotra.gamification.model.GiftCode;
import vn.bravotra.gamification.model.LuckyItem;
import vn.bravotra.gamification.utils.GameUtils;

/**
 * Rewards of the merchant site: experience points, kept as one ExpLog a grant (a user's points are
 * the sum of their grants), and the lucky draw of a campaign, with its gift codes, prizes
 * (LuckyItem) and the phone cards given as prizes (CardItem). All kept in Mongo.
 */
public class GamificationService {
	private static final Logger logger = Logger.getLogger(GamificationService.class);

	private MongoTemplate mongoTemplate;

	/**
	 * One background thread for asynIncExp, so the CDR jobs calling it don't wait on Mongo.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "gamification-exp");
			thread.setDaemon(true);
			return thread;
		}
	});

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Gives exp points to the user for the reason.
	 */
	public void incExp(String userName, int exp, String reason) {
		ExpLog expLog = new ExpLog();
		expLog.setUserName(userName);
		expLog.setExp(exp);
		expLog.setReason(reason);
		expLog.setCreatedTime(new Date());
		mongoTemplate.insert(expLog);
	}

	/**
	 * incExp with the default reason, run in the background; a failure is only logged.
	 */
	public void asynIncExp(final String userName, final int exp) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					incExp(userName, exp, ExpLog.DEFAULT_REASON);
				} catch (Exception e) {
					logger.error("incExp " + userName + "|" + exp, e);
				}
			}
		});
	}

	/**
	 * The first grant to the user for the reason, or null if none was given yet.
	 */
	public ExpLog findExpLog(String userName, String reason) {
		Query query = new Query(Criteria.where("userName").is(userName).and("reason").is(reason));
		return mongoTemplate.findOne(query, ExpLog.class);
	}

	/**
	 * Gives the account a new gift code (status 0) of the campaign. Each call gives one more code,
	 * so one more chance in the draw.
	 */
	public GiftCode createGiftCode(Account account, String campaign) {
		String code = GameUtils.generateGifCode();
		while (getGiftCode(code) != null) {
			code = GameUtils.generateGifCode();
		}
		GiftCode giftCode = new GiftCode();
		giftCode.setGiftCode(code);
		giftCode.setCampaign(campaign);
		giftCode.setUserName(account.getUsername());
		giftCode.setStatus(0);
		giftCode.setCreatedTime(new Date());
		giftCode.setUpdatedTime(new Date());
		mongoTemplate.insert(giftCode);
		return giftCode;
	}

	public GiftCode getGiftCode(String giftCode) {
		return mongoTemplate.findOne(new Query(Criteria.where("giftCode").is(giftCode)), GiftCode.class);
	}

	public void saveGiftCode(GiftCode giftCode) {
		mongoTemplate.save(giftCode);
	}

	/**
	 * The campaign's gift codes of the status created between fromTime and toTime, both inclusive;
	 * a null bound is left open.
	 */
	public List<GiftCode> findGiftCodes(String campaign, int status, Date fromTime, Date toTime) {
		Criteria criteria = Criteria.where("campaign").is(campaign).and("status").is(status);
		if (fromTime != null || toTime != null) {
			Criteria createdTime = criteria.and("createdTime");
			if (fromTime != null) {
				createdTime.gte(fromTime);
			}
			if (toTime != null) {
				createdTime.lte(toTime);
			}
		}
		return mongoTemplate.find(new Query(criteria), GiftCode.class);
	}

	/**
	 * The campaign's prizes of the type and status, in the order they were drawn.
	 */
	public List<LuckyItem> findLuckyItems(String campaign, String type, int status) {
		Query query = new Query(Criteria.where("campaign").is(campaign).and("type").is(type).and("status").is(status));
		query.with(new Sort(Sort.Direction.ASC, "updatedTime"));
		return mongoTemplate.find(query, LuckyItem.class);
	}

	/**
	 * One of the campaign's prizes of the type and status, or null.
	 */
	public LuckyItem getLuckyItem(String campaign, String type, int status) {
		Query query = new Query(Criteria.where("campaign").is(campaign).and("type").is(type).and("status").is(status));
		return mongoTemplate.findOne(query, LuckyItem.class);
	}

	public void saveLuckyItem(LuckyItem luckyItem) {
		mongoTemplate.save(luckyItem);
	}

	/**
	 * A card of the telco in the status, or null.
	 */
	public CardItem getCardItem(String telco, int status) {
		return mongoTemplate.findOne(new Query(Criteria.where("telco").is(telco).and("status").is(status)), CardItem.class);
	}

	/**
	 * A card of any telco in the status, or null.
	 */
	public CardItem getCardItem(int status) {
		return mongoTemplate.findOne(new Query(Criteria.where("status").is(status)), CardItem.class);
	}

	public void saveCardItem(CardItem cardItem) {
		mongoTemplate.save(cardItem);
	}
}
