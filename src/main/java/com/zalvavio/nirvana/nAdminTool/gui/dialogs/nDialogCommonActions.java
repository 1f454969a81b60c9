package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;

/**
 * The signature of wasCancelled matches nDialog's, so an nDialog subclass that implements this
 * interface inherits that method.
 */
public interface nDialogCommonActions
{
    /**
     * Initialises further components of the dialog
     */
    public void initOtherComponents();
    /** 
     * OK button action
     */
    public void OkClicked();
    /**
     * Cancel button action
     */
    public void CancelClicked();
    /**
     * Call to get results of dialog set
     * @param ht table receiving the results
     */
    public void getResults(Hashtable ht);
    /**
     * Has the dialog been cancelled.
     * @return true if the dialog was cancelled
     */
    public boolean wasCancelled();
    
}
