/*
 * Describes one entity and account pairing in a budget, with a variable list of Column entries
 * that each hold a data column name, a caption and a text value. Values stay as strings, so any
 * numeric formatting or parsing happens in the caller.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class BudgetDetail implements Serializable {
    
    private static final long serialVersionUID = 1;
    
    private String mEntityName = "";
    private String mEntityCode = "";
    private String mAccountCode = "";
    private String mAccountDescription = "";
    /**
     * Starts empty rather than null, so callers can add columns without first calling setColumns.
     */
    private ArrayList<Column> mColumns = new ArrayList<Column>();
    
    /**
     * A non-static inner class: each Column keeps a reference to the BudgetDetail that created it
     * (detail.new Column()), and serializing a Column also serializes that enclosing object.
     */
    public class Column implements Serializable {
        
        private static final long serialVersionUID = 1;
        
        private String mDataColumnName = "";
        private String mCaption = "";
        private String mValue = "";
        
        public String getDataColumnName() {
            return mDataColumnName;
        }
        
        public void setDataColumnName(String dataColumnName) {
            mDataColumnName = dataColumnName;
        }
        
        public String getCaption() {
            return mCaption;
        }
        
        public void setCaption(String caption) {
            mCaption = caption;
        }
        
        /**
         * Returned as stored; an unset value is the empty string.
         */
        public String getValue() {
            return mValue;
        }
        
        public void setValue(String value) {
            mValue = value;
        }        
    }
    
    public BudgetDetail() {
    }

    public String getEntityName() {
        return mEntityName;
    }
    
    public void setEntityName(String entityName) {
        mEntityName = entityName;
    }
    
    public String getEntityCode() {
        return mEntityCode;
    }
    
    public void setEntityCode(String entityCode) {
        mEntityCode = entityCode;
    }
    
    public String getAccountDescription() {
        return mAccountDescription;
    }
    
    public void setAccountDescription(String accountDescription) {
        mAccountDescription = accountDescription;
    }
    
    public String getAccountCode() {
        return mAccountCode;
    }
    
    public void setAccountCode(String accountCode) {
        mAccountCode = accountCode;
    }

    public ArrayList<Column> getColumns() {
        return mColumns;
    }
    
    /**
     * Keeps the given list itself rather than a copy, so a null argument replaces the empty
     * default.
     */
    public void setColumns(ArrayList<Column> columns) {
        mColumns = columns;
    }
}
