package com.dorvira.common.loader;

import java.util.Collection;

public interface Loader {

  public Collection load(String filePath);
  
  public String getTableName();

} //end of Loader interface.
