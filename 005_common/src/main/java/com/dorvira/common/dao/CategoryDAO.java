package com.dorvira.common.dao;

import com.dorvira.common.model.GvCategory;
import com.dorvira.common.orm.GVORMConstant;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;

import java.util.List;
import java.util.ResourceBundle;

import org.hibernate.Query;

/**
 * Data access classes for the category table.
 * 
 */
public class CategoryDAO extends RootDAO {
	public CategoryDAO() throws Exception {
		super();
	}

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVORMConstant.ID);

	/**
	 * Find the category based on the description of a category and of its
	 * parent
	 * 
	 * @param temp
	 *            category holding the description and the parent
	 * @return GvCategory
	 * @throws Exception
	 */
	public GvCategory findCategory(GvCategory temp) throws Exception {
		String desc = null;
		String parentDesc = null;
		if (temp != null) {
			desc = temp.getDescription();
			if (temp.getParent() != null) {
				parentDesc = temp.getParent().getDescription();
			}
		}
		return findCategory(desc, parentDesc);
	}

	public int findChildren(String parentDesc) throws Exception {
		int children = 0;
		Query query = ORMUtil.getSession().createQuery(
				new StringBuffer(
						"select count(c1) from GvCategory as c1, GvCategory as c2 where  c2.description = :parentDesc ")
						.append(
								"and c1.parent = c2.id").toString());
		query.setString("parentDesc", parentDesc);
		List list = query.list();
		if (list != null && list.size() == 1) {
			Integer temp = (Integer) list.get(0);
			children = temp.intValue();
		}
		return children;
	}

	/**
	 * Find the category based on category description
	 * 
	 * @param desc
	 *            category description
	 * @param parentDesc
	 *            the parent description of the category
	 * @return GvCategory
	 * @throws Exception
	 */
	public GvCategory findCategory(String desc, String parentDesc)
			throws Exception {
		GvCategory result = null;
		if (desc == null) {
			return result;
		}
		if (parentDesc == null) {
			Query query = ORMUtil.getSession().createQuery(
					"from GvCategory  where description = :desc ");
			query.setString("desc", desc);
			List list = query.list();
			if (list != null && list.size() == 1) {
				result = (GvCategory) list.get(0);
			}
		} else {
			Query query = ORMUtil.getSession().createQuery(
					new StringBuffer(
							"select c1 from GvCategory as c1, GvCategory as c2 where c1.description = :desc ")
							.append(
									"and c2.description = :parentDesc ").append(
									"and c1.parent = c2.id").toString());
			query.setString("desc", desc);
			query.setString("parentDesc", parentDesc);
			List list = query.list();
			if (list != null && list.size() == 1) {
				result = (GvCategory) list.get(0);
			}
		}
		return result;
	}
}
