package com.dorvira.common.loader;

public class ParentTableLoader extends DatabaseLoader {

   public ParentTableLoader(String tableName) {
    
    super(tableName);
  
  }

  
} //end of ParentTableLoader class.
