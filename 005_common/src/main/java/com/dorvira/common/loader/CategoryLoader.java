package com.dorvira.common.loader;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Loads Global Vestor 'gv_category' table.
 *
 */
public class CategoryLoader extends ChildTableLoader
{


    /**
     * Property names accepted by getValue; any other name makes it return null.
     */
    public static String DESCRIPTION_PROPERTY = "description";
    public static String PARENT_PROPERTY = "parent";
    /**
     * A valid record line has exactly this many fields; lines with any other count are reported,
     * not loaded.
     */
    public static int COLUMN_COUNT = 4;

    /**
     * DAO object; stays null if it could not be created.
     */
    private static CategoryDAO dao = null;

    static {
        try {
            // If construction fails the error is only logged and dao stays null, so every later
            // save or load step throws NullPointerException; load collects those per line.
            dao = new CategoryDAO();
        }
        catch (Throwable t) {
            PluginLogManager.getLogger(CategoryLoader.class).error(
                t.getMessage(), t);
        }
    }

    /**
     * Constructor for CategoryLoader
     */
    public CategoryLoader()
    {
        super("gv_category");
    }

    public CategoryLoader(String tableName) {
        this();
    }

    /**
     * @see com.dorvira.common.loader.Loader#save(java.lang.Object)
     */
    public void save(Object data) throws Exception {

        // Null or non-GvCategory input is ignored silently rather than reported.
        if (data == null || !(data instanceof GvCategory)) {
            //do nothing
            return;
        }

        GvCategory cat = (GvCategory) data;

        //null out the id so that we guarantee the object to be persisted
        cat.setId(null);

        // A category without a parent is the top of a tree; any other is stored under its parent,
        // which is created first if needed.
        if (cat.getParent() == null) {
            saveParentCategory(cat);
        }
        else {
            saveChildCategory(cat);
        }

    }
    
    /**
     * Saves the given parent category if it does not already exist.
     * 
     * @param parent
     * @throws Exception
     */
    private void saveParentCategory(GvCategory parent) throws Exception {

        if (parent == null) {
            return;
        }

        //null out the id so that we guarantee the object to be persisted
        parent.setId(null);

        //if the category does not exist, then persist it
        if (dao.findCategory(parent) == null) {
            // Persisted only when no matching category is found, so saving the same top category
            // twice adds one row.
            ORMUtil.beginTransaction();
            dao.makePersistent(parent);
            ORMUtil.commitTransaction();
        }

    }
    
    /**
     * Saves the given child category with the given parent.
     * 
     * @param child
     * @throws Exception
     */
    private void saveChildCategory(GvCategory child) throws Exception {

        if (child == null || child.getParent() == null) {
            return;
        }

        GvCategory parentCat = null;

        //try to find the currently persisted category that matches the
        //given category object
        GvCategory category = dao.findCategory(child);

        // When no match exists a new object is built instead of persisting the caller's instance,
        // so only the description and the resolved parent are carried over.
        if (category == null) {
            category = new GvCategory();
            //as the category does not yet exist, first check if its parent
            //exists
            parentCat =
                dao.findCategory(child.getParent().getDescription(), null);

            // The recursion ends because saveParentCategory has just stored the parent, so the
            // second call finds it and takes the else branch.
            if (parentCat == null) {
                //parent does not exist, so let's create it and then attempt
                //to create the child
                saveParentCategory(child.getParent());
                //go recursive and save this child category now that
                //the parent exists
                saveChildCategory(child);
                //bail out, as the recursive call has performed the save
                return;
            }
            else {
                //parent exists, so let's make it the parent of our new
                //category
                category.setParent(parentCat);
            }
        }

        //set the description of the category, and save it
        category.setDescription(child.getDescription());

        // When a match was found, its existing parent is kept and only the description is
        // rewritten.
        ORMUtil.beginTransaction();
        dao.makePersistent(category);
        ORMUtil.commitTransaction();

    }

    /**
     * Load the category file into the Global Vestor database. Each line of
     * the file has four fields; the second one is the description and the
     * fourth one the parent category.
     *
     * @param filename directory of the category file.
     * @return Collection any exceptions encountered during loading.
     */
    public Collection load(String filename) {
            
        // Reused: first holds the superclass's exceptions, then the file's lines.
        Collection inputLines = null;

        //fields toward indexes
        int descriptionIdx = 1;
        // Zero-based: field 1 is the description, field 3 the key of the parent row, which is
        // matched against field 0 of another line.
        int parentIdx = 3;

        ArrayList exceptions = new ArrayList();

        inputLines = super.load(filename);

        //if there are any exceptions in the superclass, then bail out now
        if (inputLines != null && inputLines.size() > 0) {
            // A non-empty result from the superclass is its list of errors, returned as is without
            // reading the file.
            return inputLines;
        }

        String recordFilename = constructFilename(filename);

        int counter = 0;
        String line = null;

        try {
            checkReadableFile(recordFilename);

            //read in the lines to be loaded
            inputLines = loadFile(recordFilename);

            Iterator lineIter = inputLines.iterator();

            // Checked once per line, so setInterrupt(true) stops after the current line; rows
            // already committed stay saved.
            while (lineIter.hasNext() && !interrupted) {


                line = (String) lineIter.next();

                PluginLogManager.getLogger(CategoryLoader.class)
                        .debug("--line:" + line);
                String[] fields = parseLine(line);

                String parent = null;

                //the category file should have four columns
                if (fields.length == COLUMN_COUNT) {
                    parent = fields[parentIdx];

                    //retrieve the description
                    String description = fields[descriptionIdx];

                    // Parent rows are looked up by their first field across the whole file on a
                    // fresh iterator, so a parent may appear before or after its child.
                    String parentRecord = null;

                    //if there is no parent, then this entry must be the top of a
                    //category tree
                    if (parent == null || parent.length() <= 0) {
                        try {
                            loadParentCategory(description);
                        }
                        catch (Throwable t) {
                            exceptions.add(t);
                        }
                    }
                    else {

                        //retrieve the parent to see if it exists in the file
                        //(matched against the first field)
                        parentRecord =
                                findRecord(inputLines.iterator(), parent, 0);

                        //if there is no parent record, then add an exception
                        //and bail out of this iteration
                        if (parentRecord == null || parentRecord.length() <= 0) {
                            String[] args =
                            {
                                line
                            };

                            exceptions
                                    .add(new Exception(
                                            ResourceBundleUtil
                                                    .getResourceString(
                                                            resourceBundle,
                                                            "error.missingParentCategory",
                                                            args)));

                            // The skipped line does not advance counter, so the flush schedule
                            // counts only four-column rows that reached a load step.
                            continue;
                        }
                        else {
                            //we can assume that the parent record exists in
                            //the data store
                            try {
                                // The parent's description is taken from the parent's own row, not
                                // from the child's fourth field.
                                loadChildCategory(parentRecord, line);
                            }
                            catch (Throwable t) {
                                exceptions.add(t);
                            }
                        }

                    }

                    //periodically flush the hibernate session of
                    //in-memory objects
                    if ((counter % 20) == 0) {
                        // counter starts at 0, so the first loaded row flushes too, then every
                        // twentieth: rows 0, 20, 40 and so on.
                        ORMUtil.getSession().flush();
                        ORMUtil.getSession().clear();
                    }

                    counter++;
                }
                else {
                    String args [] =
                    {
                        line, Integer.toString(COLUMN_COUNT)
                    };

                    // The message carries the line and the expected count; this row does not
                    // advance counter.
                    exceptions.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.invalidColumnCount", args)));
                }
            }

        }
        catch (Throwable t) {
            exceptions.add(t);
        }
        finally {
            try {
                // Flush and clear are attempted even after a failure; any error here is dropped so
                // the collected exceptions are still returned.
                ORMUtil.getSession().flush();
                ORMUtil.getSession().clear();
            }
            catch (Throwable t) {
                // no-op - just to make sure the session is cleaned
            }
        }

        // Per-line errors are collected and loading continues; an error outside those, such as an
        // unreadable file, ends the loop and is added last. Empty means every line loaded.
        return exceptions;
    }

        /**
         * Stores categoryLine under the category described by parentLine, creating that parent
         * first if it is missing; an existing child with the same description under that parent is
         * updated in place.
         */
        private void loadChildCategory(String parentLine, String categoryLine) throws Exception
        {
            if (parentLine == null || categoryLine == null)
            {
                return;
            }

            //field indexes
            int descriptionIdx = 1;

            //parse the parent to get its description
            String [] parentFields = parseLine(parentLine);

            //retrieve the parent description
            String parentDescription = parentFields[descriptionIdx];

            //verify that the parent exists in the category table
            GvCategory parentCat = null;

            parentCat = dao.findCategory(parentDescription, null);

            //if the parent category does not exist, load it before loading
            //the child
            if (parentCat != null)
            {
                //now parse the child category line to find its description
                String [] childFields = parseLine(categoryLine);

                String childDescription = childFields[descriptionIdx];

                //now check to see if the child already exists under this
                //parent.  If so, perform an update - if not,insert.
                GvCategory childCat = dao.findCategory(childDescription, parentDescription);

                if (childCat == null)
                {
                    childCat = new GvCategory();
                }

                // An existing child is re-pointed to the found parent object and its description
                // rewritten; nothing else is changed.
                childCat.setParent(parentCat);
                childCat.setDescription(childDescription);

                //persist the object
          		ORMUtil.beginTransaction();
          		dao.makePersistent(childCat);
          		ORMUtil.commitTransaction();
            }
            else
            {
                //load the parent first and then recursively call this
                //method with the same arguments
                loadParentCategory(parentDescription);
                // This ends only once loadParentCategory has made the parent findable, so the
                // second call takes the persist branch.
                loadChildCategory(parentLine, categoryLine);
            }

        }

        /**
         * Creates a parent-less category with this description unless findCategory already returns
         * one; null or empty descriptions are ignored.
         */
        private void loadParentCategory(String parentDescription) throws Exception
        {

            if (parentDescription == null || parentDescription.length() <= 0)
            {
                return;
            }

            GvCategory parentCat = null;

            parentCat = dao.findCategory(parentDescription, null);

            if (parentCat == null)
            {
                parentCat = new GvCategory();
                parentCat.setDescription(parentDescription);

                //persist the object
          		ORMUtil.beginTransaction();
          		dao.makePersistent(parentCat);
          		ORMUtil.commitTransaction();
            }

        }

	/**
	 * Get the value of the given property for the given line.
	 *
	 * @param line  record line to analyze.
	 * @param prop  property to retrieve.
	 * @return The property value.
	 */
	 public static String getValue(String line, String prop)
	 {
	     String value = null;

	     // Returns null for a null or unknown property, or when the line does not have exactly
	     // four fields.
	     if (prop != null)
	     {
	         if (prop.equals(DESCRIPTION_PROPERTY))
	         {
	             String [] fields = parseLine(line);

	             if (fields != null && fields.length == COLUMN_COUNT)
	             {
	                 // Same indexes as load: description at 1, parent key at 3.
	                 int index = 1;
	                 value = fields [index];
	             }
	         }
	         else if (prop.equals(PARENT_PROPERTY))
	         {
                 String [] fields = parseLine(line);

                 if (fields != null && fields.length == COLUMN_COUNT)
                 {
                     int index = 3;
                     value = fields [index];
                 }
	         }

	     }

	     return value;
	 }

}
