package com.zalvavio.foundation.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;
import javax.swing.text.TextAction;
import javax.swing.text.ViewFactory;

/* 
 * The Scheduler Script Editor kit provides the UI functionality for
 * Scheduler scripts
 *  
 */
public class fSchedulerScriptEditorKit extends DefaultEditorKit 
{

    /**
     * Create an uninitialized text storage model
     * that is tailored for Scheduler scripts.
     */
    public Document createDefaultDocument() 
    {
	return new fSchedulerScriptDocument();
    }

    /**
     * Fetch the view factory for the Scheduler Script language.
     */

    private transient ViewFactory javaViewFactory = new fSchedulerScriptViewFactory();
    
    /**
     * One factory instance per kit, shared by every view it creates.
     */
    public final ViewFactory getViewFactory()
    {
	return javaViewFactory;
    }
    
    /**
     * Get the MIME type of the data that this
     * kit represents support for.  This kit supports
     * the type <code>text/nss</code>.
     */
    public String getContentType() 
    {
	return "text/nss";
    }
    
    /**
     * Custom tab key handler: indents each selected line by one space,
     * or inserts a tab when nothing is selected
     */
    public static class InsertTabAction extends TextAction
    {
        /**
         * Create this object with the appropriate identifier.
         */
        public InsertTabAction()
        {
            // The name equals DefaultEditorKit.insertTabAction, so merging actions by name, for
            // example with TextAction.augmentList, replaces the standard tab action.
            super("insert-tab");
        }
        
        /**
         * The operation to perform when this action is triggered.
         */
        public void actionPerformed( ActionEvent e )
        {
            JTextComponent target = getTextComponent(e);
            
            if (target == null)
            {
                return;
            }
            // A read-only or disabled component only beeps, and the document is left untouched.
            if ( target.isEditable() == false
                    || target.isEnabled() == false) 
            {
                target.getToolkit().beep();
                return;
            }
            
            //Extract the length of the selection
            if ( target.getSelectionStart() != target.getSelectionEnd() )
            {
             //restrict the selection to full lines
              int selectionStart    = target.getSelectionStart();
              int selectionEnd      = target.getSelectionEnd();
              
              //Get the details of the start of the selection
              int startLine = target.getDocument().getDefaultRootElement().getElementIndex( selectionStart );
              
              //And then of the end of the selection
              int endLine = target.getDocument().getDefaultRootElement().getElementIndex( selectionEnd );
              
              //initialise the variables for the start and end of the lines for which we will 
              //indent
              int selectionLineStart  = 0;
              int selectionLineEnd    = 0;
              
              //extract the start and end lines 
              Element startColumn   = target.getDocument().getDefaultRootElement().getElement(startLine);
              Element endColumn     = target.getDocument().getDefaultRootElement().getElement(endLine);
              
              //set the selection boundary 
              selectionLineStart = startColumn.getStartOffset();
              // getEndOffset includes the line's newline, or for the last line the implied one
              // past the document end, so one is subtracted. In "ab\ncd" with 1..4 selected, lines
              // 0 and 1 give 0..6, reduced to 0..5, the whole text. A selection ending at the
              // first column of a line still includes that line.
              selectionLineEnd   = endColumn.getEndOffset();
              
              //ensure we don't consume the last character of the selection - a special case when the last column
              //is consumed fully
              selectionLineEnd--;
              
              //select the lines
              target.select( selectionLineStart , selectionLineEnd );            
             
              //grab the selection object out of the text component
              String selectedText   = target.getSelectedText();
                  
              //this string will hold our indented string
              StringBuffer sb = new StringBuffer();
              
              //process the selected text
              while ( selectedText.length() != 0 )
              {
                // Each piece keeps its trailing newline, so every input line becomes one output
                // line with one leading space, blank lines included. "ab\ncd" becomes " ab\n cd".
                int nextLineFeed = selectedText.indexOf( '\n' );
                
                int length = 0;
                
                if ( nextLineFeed == -1 )
                {
                    length = selectedText.length( );
                }
                else
                {
                    length = nextLineFeed + 1;
                }
                
                String line = selectedText.substring( 0 , length );
                
                sb.append( " " );
                sb.append( line );
                
                selectedText = selectedText.substring( length );
              }
              target.replaceSelection( sb.toString() );
                  
              // Reselects the changed lines so that pressing Tab again indents them once more. For
              // " ab\n cd" that is 0..7.
              target.select( selectionLineStart , selectionLineStart + sb.length() );
            }
            else
            {
             // With no selection a tab character is inserted, not spaces.
             target.replaceSelection("\t");
            }
        }
    }
    
    
    /**
     * Shift+tab key handler: removes one leading space from each selected line,
     * or inserts a tab when nothing is selected
     */
    public static class InsertShiftedTabAction extends TextAction
    {
        /**
         * Create this object with the appropriate identifier.
         */
        public InsertShiftedTabAction()
        {
            super("InsertShiftedTabAction");
        }
        
        /**
         * The operation to perform when this action is triggered.
         */
        public void actionPerformed( ActionEvent e )
        {
            JTextComponent target = getTextComponent(e);
            
            if (target == null)
            {
                return;
            }
            if ( target.isEditable() == false
                    || target.isEnabled() == false) 
            {
                target.getToolkit().beep();
                return;
            }
            
            if ( target.getSelectionStart() != target.getSelectionEnd() )
            {
             //restrict the selection to full lines
              int selectionStart    = target.getSelectionStart();
              int selectionEnd      = target.getSelectionEnd();
              
              //Get the details of the start of the selection
              int startLine = target.getDocument().getDefaultRootElement().getElementIndex( selectionStart );
              
              //And then of the end of the selection
              int endLine = target.getDocument().getDefaultRootElement().getElementIndex( selectionEnd );
              
              //initialise the variables for the start and end of the lines for which we will 
              //unindent
              int selectionLineStart  = 0;
              int selectionLineEnd    = 0;
              
              //extract the start and end lines 
              Element startColumn   = target.getDocument().getDefaultRootElement().getElement(startLine);
              Element endColumn     = target.getDocument().getDefaultRootElement().getElement(endLine);
              
              //set the selection boundary 
              selectionLineStart = startColumn.getStartOffset();
              selectionLineEnd   = endColumn.getEndOffset();
              
              //ensure we don't consume the last character of the selection - a special case when the last column
              //is consumed fully
              selectionLineEnd--;
              
              //select the lines
              target.select( selectionLineStart , selectionLineEnd );            
             
              //grab the selection object out of the text component
              String selectedText   = target.getSelectedText();
                  
              //this string will hold our unindented string
              StringBuffer sb = new StringBuffer();
              
              //process the selected text
              while ( selectedText.length() != 0 )
              {
                int nextLineFeed = selectedText.indexOf( '\n' );
                
                int length = 0;
                
                if ( nextLineFeed == -1 )
                {
                    length = selectedText.length( );
                }
                else
                {
                    length = nextLineFeed + 1;
                }
                
                String line = selectedText.substring( 0 , length );
                
                // Only one leading space is removed per line. Lines starting with a tab or with no
                // space are left as they are, so one Shift+Tab undoes one Tab.
                if ( line.startsWith(" ") )
                {
                    line = line.substring(1);
                }
                
                sb.append( line );
                
                selectedText = selectedText.substring( length );
              } 
              target.replaceSelection( sb.toString() );
                 
              // Reselects the changed lines so the command can be repeated on the same block.
              target.select( selectionLineStart , selectionLineStart + sb.length() );
            }
            else
            {
                // With no selection Shift+Tab inserts a tab, the same as Tab.
                target.replaceSelection("\t");
            }
              
            
        }        
    }
    
    public static class InsertBreakAction extends TextAction
    {
        /**
         * Create this object with the appropriate identifier.
         */
        public InsertBreakAction()
        {
            // The name equals DefaultEditorKit.insertBreakAction, so merging actions by name
            // replaces the standard newline action.
            super("insert-break");
        }
        
        /**
         * The operation to perform when this action is triggered.
         */
        public void actionPerformed( ActionEvent e )
        {
            JTextComponent target = getTextComponent(e);
            
            if (target == null)
            {
                return;
            }
            if (target.isEditable() == false || target.isEnabled() == false)
            {
                target.getToolkit().beep();
                return;
            }
            
            // Both client properties must hold a Boolean when set. If this one is absent or false,
            // a plain newline replaces the selection.
            Boolean indentOnBreak = (Boolean) target.getClientProperty("indentOnInsertBreak");
            if ( (indentOnBreak != null) && ( indentOnBreak ) )
            {
                Document doc        = target.getDocument();        
                int startSelection  = target.getSelectionStart();
                int endSelection    = target.getSelectionEnd();
                
                int startLine       = doc.getDefaultRootElement().getElementIndex(startSelection);
                Element startEl     = doc.getDefaultRootElement().getElement(startLine);
                
                int endLine         = doc.getDefaultRootElement().getElementIndex(endSelection);
                Element endEl       = doc.getDefaultRootElement().getElement(endLine);
               
                int endCursor       = startEl.getStartOffset();
                
                int caretPos   = startSelection;
                // Covers the text from the start of the caret's line up to the caret. Only this
                // part is scanned for indentation, so the copied indent never runs past the caret.
                int length     = caretPos - endCursor;
                
                try
                {
                    Segment  segment = new Segment();
                    int start = endCursor;
                    
                    target.getDocument().getText( start , length , segment);
                    
                    // copy the leading whitespace of the current line
                    StringBuffer sb = new StringBuffer();
                    // The Segment may point into the document's own array, so scanning uses its
                    // offset and count rather than index 0.
                    int pos = segment.offset;
                    int count = segment.offset + segment.count;
                    
                    // Stops at the first character that is neither a space nor a tab, keeping the
                    // spaces and tabs in their original order.
                    while ( pos < count )
                    {
                        if ( segment.array[pos] == ' ' )
                        {
                            sb.append(' ');
                        }
                        else if ( segment.array[pos] == '\t' )
                        {
                            sb.append('\t');
                        }
                        else
                        {
                            break;
                        }
                        pos++;
                    }
                    
                    // The last line's end offset lies one past the document length, so it is
                    // capped. The tail is the rest of the end line after the selection and keeps
                    // its newline unless it is the last line.
                    String tail = doc.getText(endSelection, Math.min(endEl.getEndOffset(),doc.getLength()) - endSelection );
                    Boolean trimOnBreak = (Boolean) target.getClientProperty("trimLineOnInsertBreak");
                    
                    if ( ( trimOnBreak != null ) && ( trimOnBreak ) )
                    {
                        tail = tail.trim();
                    }
                    
                    // Replaces from the selection start to the end of the line, so the selected
                    // text is dropped and the tail moves to the new line after the copied indent.
                    target.select(target.getSelectionStart(), Math.min(endEl.getEndOffset(),doc.getLength()));
                    target.replaceSelection("\n" + sb.toString() + tail + (tail.endsWith("\n") ? "" : "\n"));
                    
                    // The caret goes after the newline and the indent. For example, "  abc|def" as
                    // the last line becomes "  abc\n  def\n" with the caret at 5+2+1 = 8, before
                    // 'd'.
                    target.setCaretPosition(caretPos + sb.length()+ 1);
                }
                catch ( BadLocationException e2)
                { 
                    // A bad offset only prints the stack trace, and no newline is inserted.
                    e2.printStackTrace();
                }            
            } 
            else
            {
                target.replaceSelection("\n");
            } 
        }
        
        
    }

}
