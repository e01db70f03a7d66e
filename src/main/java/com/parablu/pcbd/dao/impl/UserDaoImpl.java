/*
 * Serves UserDao from MongoDB through a MongoTemplate, mapping each product's policy to the User
 * field that stores its name. policyNameField picks that field, and policyType builds a
 * case-insensitive exact match on a policy's type. The policy-based user lists filter on the
 * chosen field. The single-policy lookup reads the user as a raw document, takes the name from
 * that field, then fetches the matching OfficeBackupPolicy. The remaining methods look users up by
 * name or email, or mark their mailboxes as failed.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;

/**
 * A user names its policy per product: oneDrivePolicyName (type "ODB"), exchangePolicyName ("EXCHANGE"), and a
 * SharePoint site (a User with site=true) its policyName. Policy types match without regard to case.
 */
public class UserDaoImpl implements UserDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * An anchored, case-insensitive regex; Pattern.quote makes every character literal, so 'odb'
	 * matches 'ODB' but not 'ODB-2', and a dot in the type is no wildcard. A null policyType
	 * throws NullPointerException from Pattern.quote.
	 */
	static Criteria policyType(String policyType) {
		return where("policyType").regex("^" + Pattern.quote(policyType) + "$", "i");
	}

	/**
	 * ODB and EXCHANGE, in any case, map to their own User fields; every other value, SHAREPOINT
	 * and null included, falls through to policyName.
	 */
	private static String policyNameField(String policyType) {
		if ("ODB".equalsIgnoreCase(policyType)) {
			return "oneDrivePolicyName";
		}
		if ("EXCHANGE".equalsIgnoreCase(policyType)) {
			return "exchangePolicyName";
		}
		return "policyName";
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType) {
		Criteria criteria = where(policyNameField(productType)).is(policyName);
		// Sites are User documents with site=true. Criteria.and() extends the chain that criteria
		// already holds, so its return value need not be kept for the site filter to reach the
		// query.
		if ("SHAREPOINT".equalsIgnoreCase(productType)) {
			criteria.and("site").is(true);
		}
		return mongoTemplate.find(query(criteria), User.class);
	}

	@Override
	public List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName) {
		// Delegates with SHAREPOINT, so the match is on policyName plus site=true.
		return getAllUsersForOfficeBackupPolicy(cloudId, policyName, "SHAREPOINT");
	}

	@Override
	public List<User> getAllUsers(int cloudId, String userName) {
		// An empty or null userName gives an unfiltered Query and so returns every User;
		// whitespace such as ' ' is not empty and is matched literally.
		return mongoTemplate.find(StringUtils.isEmpty(userName) ? new Query() : query(where("userName").is(userName)),
				User.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType) {
		// The user is read as a raw Document from User's collection so that the policy-name field
		// can be chosen at run time; the result is null when no user has that name.
		Document user = mongoTemplate.findOne(query(where("userName").is(userName)), Document.class,
				mongoTemplate.getCollectionName(User.class));
		if (user == null) {
			return null;
		}
		// getString returns null when the field is absent, and the next query then matches
		// policies whose policyName is null or missing.
		String policyName = user.getString(policyNameField(policyType));
		// Both the name and the type must match, with andOperator adding the case-insensitive type
		// regex; for example, name 'P1' with type 'exchange' finds a policy stored with policyType
		// 'EXCHANGE'.
		return mongoTemplate.findOne(query(where("policyName").is(policyName).andOperator(policyType(policyType))),
				OfficeBackupPolicy.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String emailId, String userName) {
		// The name wins when both are given; emailId is used only when userName is null or empty.
		return StringUtils.isEmpty(userName) ? getUserDetailsForEmail(cloudId, emailId) : getUserByName(cloudId, userName);
	}

	@Override
	public User getUserByName(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where("userName").is(userName)), User.class);
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String emailId) {
		return mongoTemplate.findOne(query(where("emailId").is(emailId)), User.class);
	}

	@Override
	public void updateFailedMailBox(int cloudId, String userName) {
		// updateMulti sets failedMailBox on every User with this userName, not just the first;
		// when no user has that name, nothing changes.
		mongoTemplate.updateMulti(query(where("userName").is(userName)), Update.update("failedMailBox", true), User.class);
	}
}
