/*
 * Holds permission flags for editing one record, identified by mIrId, along with the payment
 * method and display type choices that go with it. Every flag starts false, so a new instance
 * reports nothing as editable or required until a caller sets each flag. The two collections are
 * filled either one item at a time through the add methods or all at once through the set methods.
 * The getters return the held collections themselves, so changes made through a returned reference
 * show up here.
 */
package com.evremex.payscan.classes;

import java.util.ArrayList;
import java.util.HashMap;

public class IrEditInfo
{
	// ========================================================================
    // Members
	// ========================================================================
	private int mIrId;
	/**
	 * Stored and returned as given; nothing in this class compares it with mIrId or checks its
	 * range.
	 */
	private int mMaxIrId;
	private boolean mCanAddMoreDetails;
	private boolean mIsCompanyEditable;
	private boolean mIsPayeeEditable;
	private boolean mIsInvoiceNumberEditable;
	private boolean mIsExpenseTypeEditable;
	private boolean mIsTotalAmountEditable;
	private boolean mIsInvoiceDateEditable;
	private boolean mIsPostMonthEditable;
	private boolean mIsDueDateEditable;
	private boolean mIsPayableTypeEditable;
	private boolean mIsPaymentMethodEditable;
	private boolean mIsCashAccountEditable;
	private boolean mIsApAccountEditable;
	private boolean mIsDisplayTypeEditable;
	private boolean mIsWorkflowEditable;
	private boolean mIsPayeeRequired;
	private boolean mIsNotesRequired;
	/**
	 * Maps a payment method name to its numeric id. Names are the keys, so two methods can share
	 * an id but not a name. The field is not final because setPaymentMethods may swap in the
	 * caller's map.
	 */
	private HashMap<String, Integer> mPaymentMethods;
	/**
	 * Final, so the same list object lasts for the whole life of the instance; setDisplayTypes
	 * refills it rather than replacing it.
	 */
	private final ArrayList<IrDisplayType> mDisplayTypes;

	// ======================================================================== 
	// Constructors
	// ========================================================================
	public IrEditInfo()
	{
		// Both collections start empty rather than null, and no setter below can make them null,
		// so callers of the getters need no null check.
		mIrId = 0;
		mMaxIrId = 0;
		mCanAddMoreDetails = false;
		mIsCompanyEditable = false;
		mIsPayeeEditable = false;
		mIsInvoiceNumberEditable = false;
		mIsExpenseTypeEditable = false;
		mIsTotalAmountEditable = false;
		mIsInvoiceDateEditable = false;
		mIsPostMonthEditable = false;
		mIsDueDateEditable = false;
		mIsPayableTypeEditable = false;
		mIsPaymentMethodEditable = false;
		mIsCashAccountEditable = false;
		mIsApAccountEditable = false;
		mIsDisplayTypeEditable = false;
		mIsWorkflowEditable = false;
		mIsPayeeRequired = false;
		mIsNotesRequired = false;
		mPaymentMethods = new HashMap<String, Integer>();
		mDisplayTypes = new ArrayList<IrDisplayType>();
	}

	// ========================================================================
    // Methods
	// ========================================================================
	public void setIrId( int value )
	{
		mIrId = value;
	}
	public int getIrId()
	{
		return mIrId;
	}
	
	public void setMaxIrId( int value )
	{
		mMaxIrId = value;
	}
	public int getMaxIrId()
	{
		return mMaxIrId;
	}
	
	public void setCanAddMoreDetails( boolean value )
	{
		mCanAddMoreDetails = value;
	}
	public boolean canAddMoreDetails()
	{
		return mCanAddMoreDetails;
	}
	
	public void setIsCompanyEditable( boolean value )
	{
		mIsCompanyEditable = value;
	}
	public boolean isCompanyEditable()
	{
		return mIsCompanyEditable;
	}
	
	public void setIsPayeeEditable( boolean value )
	{
		mIsPayeeEditable = value;
	}
	public boolean isPayeeEditable()
	{
		return mIsPayeeEditable;
	}
	
	public void setIsInvoiceNumberEditable( boolean value )
	{
		mIsInvoiceNumberEditable = value;
	}
	public boolean isInvoiceNumberEditable()
	{
		return mIsInvoiceNumberEditable;
	}
	
	public void setIsExpenseTypeEditable( boolean value )
	{
		mIsExpenseTypeEditable = value;
	}
	public boolean isExpenseTypeEditable()
	{
		return mIsExpenseTypeEditable;
	}
	
	public void setIsTotalAmountEditable( boolean value )
	{
		mIsTotalAmountEditable = value;
	}
	public boolean isTotalAmountEditable()
	{
		return mIsTotalAmountEditable;
	}
	
	public void setIsInvoiceDateEditable( boolean value )
	{
		mIsInvoiceDateEditable = value;
	}
	public boolean isInvoiceDateEditable()
	{
		return mIsInvoiceDateEditable;
	}
	
	public void setIsPostMonthEditable( boolean value )
	{
		mIsPostMonthEditable = value;
	}
	public boolean isPostMonthEditable()
	{
		return mIsPostMonthEditable;
	}

	public void setIsDueDateEditable( boolean value )
	{
		mIsDueDateEditable = value;
	}
	public boolean isDueDateEditable()
	{
		return mIsDueDateEditable;
	}

	public void setIsPayableTypeEditable( boolean value )
	{
		mIsPayableTypeEditable = value;
	}
	public boolean isPayableTypeEditable()
	{
		return mIsPayableTypeEditable;
	}

	public void setIsPaymentMethodEditable( boolean value )
	{
		mIsPaymentMethodEditable = value;
	}
	public boolean isPaymentMethodEditable()
	{
		return mIsPaymentMethodEditable;
	}

	public void setIsCashAccountEditable( boolean value )
	{
		mIsCashAccountEditable = value;
	}
	public boolean isCashAccountEditable()
	{
		return mIsCashAccountEditable;
	}

	public void setIsApAccountEditable( boolean value )
	{
		mIsApAccountEditable = value;
	}
	public boolean isApAccountEditable()
	{
		return mIsApAccountEditable;
	}

	public void setIsDisplayTypeEditable( boolean value )
	{
		mIsDisplayTypeEditable = value;
	}
	public boolean isDisplayTypeEditable()
	{
		return mIsDisplayTypeEditable;
	}

	public void setIsWorkflowEditable( boolean value )
	{
		mIsWorkflowEditable = value;
	}
	public boolean isWorkflowEditable()
	{
		return mIsWorkflowEditable;
	}
	
	public void setIsPayeeRequired( boolean value )
	{
		mIsPayeeRequired = value;
	}
	public boolean isPayeeRequired()
	{
		return mIsPayeeRequired;
	}
	
	public void setIsNotesRequired( boolean value )
	{
		mIsNotesRequired = value;
	}
	public boolean isNotesRequired()
	{
		return mIsNotesRequired;
	}

	public void addPaymentMethod( String name, int id )
	{
		// Adding a name that is already present replaces its id, so the map keeps at most one id
		// per name; HashMap also accepts a null name as a key.
		mPaymentMethods.put( name, id );
	}
	public void setPaymentMethods( HashMap<String, Integer> value )
	{
		// Clearing comes first and acts on the map held so far, so any reference a caller got
		// earlier from getPaymentMethods is emptied too.
		mPaymentMethods.clear();
		// On a non-null argument the caller's map itself is kept, not a copy, so later changes
		// made by the caller show up here. On null the just-emptied map stays, so the result is an
		// empty map, never null; for example, passing null after adding two methods leaves zero
		// entries.
		if ( value != null )
			mPaymentMethods = value;
	}
	public HashMap<String, Integer> getPaymentMethods()
	{
		return mPaymentMethods;
	}

	public void addDisplayType( IrDisplayType displayType )
	{
		mDisplayTypes.add( displayType );
	}
	public void setDisplayTypes( ArrayList<IrDisplayType> value )
	{
		// Unlike setPaymentMethods, this copies the elements into the existing list, so later
		// changes to the argument list don't reach this object; null leaves the list empty.
		mDisplayTypes.clear();
		if ( value != null )
			mDisplayTypes.addAll( value );
	}
	public ArrayList<IrDisplayType> getDisplayTypes()
	{
		// Returns the live list, so adding to the result has the same effect as addDisplayType.
		return mDisplayTypes;
	}
}
