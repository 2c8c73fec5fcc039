/*
 * Holds the identifier and file names of the ORM setup; HibernateUtil looks up the custom
 * configuration file named here.
 */
package com.dorvira.common.orm;

public class GVORMConstant {
	public static final String ID = "GVORMExt";

	public static String SQL_PROPERTY_FILENAME = "GVORMSQL";

	public static String CUSTOM_CONFIG_DIR = "custom";

	public static String CUSTOM_CONFIG_FILENAME = "custom.hibernate.cfg.xml";

	public static String SAMPLE_CONFIG_FILENAME = "sample.hibernate.cfg.xml";
}
