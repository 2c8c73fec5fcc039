package com.dorvira.common.license;

/**
 * Constants of the licence package.
 * 
 * The licence classes are built into the common UI bundle, so their
 * plug-in ID is that bundle's symbolic name.
 */
public class GVLicenseConstant
{
  public static final String ID = "GVCommonUIExt";
}
