package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import javax.swing.JOptionPane;

/**
 * Runnable that shows a message or confirmation JOptionPane with enterpriseMainFrame as the
 * parent. For confirmations the caller reads the chosen option back from result.
 */
public class MessageDisplay implements Runnable
{
    /**
     * The nEnterpriseMainFrame that this message is being displayed for.
     */
    private nEnterpriseMainFrame enterpriseMainFrame;

    /**
     * Indicates if this dialog is a confirmation dialog or not. If it is
     * false it will be a message dialog.
     */
    private boolean isConfirmation;

    /**
     * The message the dialog is to display.
     */
    private String message;

    /**
     * The title to put on the dialog.
     */
    private String title;

    /**
     * The message type to use if this dialog is a message dialog as opposed
     * to a confirmation dialog. This value is ignored if isConfirmation is
     * true.
     */
    private int messageType;

    /**
     * The JOptionPane option to use if this dialog is a confirmation dialog
     * as opposed to a message dialog. This value is ignored if isConfirmation is false.
     */
    private int optionType;
    
    /**
     * The result value displayed via the dialog. This value only makes sense for a
     * confirmation dialog. For message dialogs it is ignored/undefined
     */
    private int result;

    private MessageDisplay(nEnterpriseMainFrame enterpriseMainFrame, 
                           String message, 
                           String title,
                           boolean isConfirmation,
                           int messageType,
                           int optionType)
    {
        this.enterpriseMainFrame = enterpriseMainFrame;
        this.message = message;
        this.title = title;
        this.isConfirmation = isConfirmation;
        this.messageType = messageType;
        this.optionType = optionType;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        if(isConfirmation)
        {
            // result receives the JOptionPane return value, such as YES_OPTION, or CLOSED_OPTION
            // (-1) when the dialog is closed without a choice.
            result = JOptionPane.showConfirmDialog(enterpriseMainFrame,message,title,optionType);
        }
        else
        {
            JOptionPane.showMessageDialog(enterpriseMainFrame,message,title,messageType);
        }        
    }

    /**
     * Displays a message dialog to the user. This method ensures the dialog is displayed in the
     * Swing UI Thread.
     * 
     * @param enterpriseMainFrame the nEnterpriseMainFrame for which the message is to be displayed
     * @param message the message to display
     * @param title the title for the dialog
     * @param messageType the type of message for the dialog which affects the icon displayed
     */
    public static void showMessage(nEnterpriseMainFrame enterpriseMainFrame, 
                                   String message, 
                                   String title,
                                   int messageType)
    {
        // optionType 0 is ignored here because isConfirmation is false.
        SwingUtils.runOnEventDispatchThread(new MessageDisplay(enterpriseMainFrame, message,title,false,messageType,0));
    }
    
    /**
     * Displays a confirmation dialog to the user. This method ensures the dialog is displayed in the
     * Swing UI Thread.
     * 
     * @param enterpriseMainFrame the nEnterpriseMainFrame for which the message is to be displayed
     * @param message the message to display
     * @param title the title for the dialog 
     * @param optionType the JOptionPane option type to display, for example "Yes, No, Cancel" etc.
     * @return an integer indicating the option selected by the user 
     */
    public static int showConfirmation(nEnterpriseMainFrame enterpriseMainFrame, 
                                       String message, 
                                       String title,
                                       int optionType)
    {
        // messageType 0 is ignored because this is a confirmation.
        MessageDisplay messageDisplay = new MessageDisplay(enterpriseMainFrame, message,title,true,0,optionType);
        
        SwingUtils.runOnEventDispatchThread(messageDisplay); 
        
        // This read depends on runOnEventDispatchThread running the dialog to completion before it
        // returns. Read earlier, result still holds its initial 0, which JOptionPane defines as
        // YES_OPTION and OK_OPTION.
        return messageDisplay.result;
    }
}
