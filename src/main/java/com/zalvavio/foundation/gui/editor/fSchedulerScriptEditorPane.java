/*
 * A JEditorPane for editing scheduler scripts. It installs its own editor kit under the "text/nss"
 * content type and binds Enter, Tab and Shift+Tab to that kit's actions. It stores its syntax
 * colors, fonts and line-break flags as Swing client properties. The view factory's painting code
 * reads those properties back from the component for each token it draws, so a changed color shows
 * the next time the text is painted. parseButton_Clicked checks the current text against the
 * instance factory's task and trigger names. It first validates the text, then evaluates it, and
 * passes any failure to the caller.
 */
package com.zalvavio.foundation.gui.editor;

import com.zalvavio.foundation.scheduler.parser.fInstanceFactory;
import com.zalvavio.foundation.scheduler.parser.grammer.ParseException;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;

import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

public class fSchedulerScriptEditorPane extends JEditorPane
{
  /**
   * Client property keys under which colors and fonts are stored on this component. ScriptView
   * looks them up by these same constants on its container while painting, so changing a value
   * here changes which property the view reads.
   */
  public static final String KEYWORD_COLOR = "keyword.color";
  public static final String KEYWORD_FONT = "keyword.font";

  public static final String COMMON_WORD_COLOR = "commonWord.color";
  public static final String COMMON_WORD_FONT = "commonWord.font";

  public static final String MULTI_LINE_COMMENT_COLOR = "multilineComment.color";

  public static final String SINGLE_LINE_COMMENT_COLOR = "singlelineComment.color";

  public static final String STRING_LITERAL_COLOR = "stringLiteral.color";

  public static final String CHAR_LITERAL_COLOR = "charLiteral.color";

  public static final String NUMERIC_LITERAL_COLOR = "numericLiteral.color";
  public static final String NUMERIC_LITERAL_FONT = "numericLiteral.font";

  public static final String OPERATOR_COLOR = "operator.color";
  public static final String OPERATOR_FONT = "operator.font";

  public static final String DECLARED_TOKEN_COLOR = "declaration.color";
  public static final String DECLARED_TOKEN_FONT = "declaration.font";

  /**
   * Keys for the two line-break flags; their getters treat an unset property as false.
   */
  public static final String INDENT_ON_INSERT_BREAK = "indentOnInsertBreak";
  public static final String AUTO_TRIM_ON_INSERT_BREAK = "trimLineOnInsertBreak";

  public fSchedulerScriptEditorPane()
  {
    setupKeymap();
    // Registering the kit under "text/nss" lets the following setContentType call find it by type.
    setEditorKitForContentType( "text/nss", createDefaultEditorKit() );
    setContentType( "text/nss" );
    setBackground( Color.white );
    setEditable( true );
    // Both line-break flags start on. No font properties are set here, so the view reads null for
    // them until a font setter is called.
    setIndentOnBreak( true );
    setAutoTrimOnInsertBreak( true );
    // Operator and declaration tokens start with the same color.
    setKeywordColor( Color.blue.darker().darker() );
    setCommonWordColor( new Color (26, 168, 110) );
    setCharLiteralColor( Color.green.darker().darker() );
    setMultiLineCommentColor( Color.gray.brighter() );
    setNumericLiteralColor( Color.blue.brighter() );
    setSingleLineCommentColor( Color.gray.brighter() );
    setStringLiteralColor( Color.green.darker().darker() );
    setOperatorColor( Color.magenta.darker().darker() );
    setDeclarationColor( Color.magenta.darker().darker() );
  }

  public  void setText (String text)
  {
    super.setText (text);
  }

  private void setupKeymap() 
  {
    // The keymap is shared between instances, so it is only built once
    Keymap keymap = JTextComponent.getKeymap("MyKeymap");
    if (keymap == null)
    {
      // The new keymap's parent is this component's current keymap, so keys not bound here still
      // resolve through it.
      keymap = JTextComponent.addKeymap("MyKeymap", getKeymap());
      keymap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
                                            new fSchedulerScriptEditorKit.InsertBreakAction());
      keymap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false),
                                            new fSchedulerScriptEditorKit.InsertTabAction());
      // SHIFT_MASK makes Shift+Tab a separate binding from plain Tab.
      keymap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK, false),
                                            new fSchedulerScriptEditorKit.InsertShiftedTabAction ());
    }
    // Every instance, including the first, ends up holding the same named keymap object, so
    // rebinding a key on it affects all editors.
    setKeymap(keymap);
  }

  /**
   * The constructor registers the kit returned here under "text/nss".
   */
  protected EditorKit createDefaultEditorKit()
  {
    return new fSchedulerScriptEditorKit();
  }

  public void setIndentOnBreak (boolean flag)
  {
    putClientProperty( INDENT_ON_INSERT_BREAK, Boolean.valueOf(flag));
  }

  public boolean getIndentOnBreak()
  {
    // Only the setter stores values under this key, always as a Boolean; a missing property reads
    // as false.
    Boolean bool = (Boolean) getClientProperty( INDENT_ON_INSERT_BREAK );
    if (bool == null)
      return false;
    return bool.booleanValue();
  }

   public void setAutoTrimOnInsertBreak (boolean flag)
  {
    putClientProperty( AUTO_TRIM_ON_INSERT_BREAK, Boolean.valueOf(flag));
  }

  public boolean getAutoTrimOnInsertBreak()
  {
    Boolean bool = (Boolean) getClientProperty( AUTO_TRIM_ON_INSERT_BREAK );
    if (bool == null)
      return false;
    return bool.booleanValue();
  }


  public void setKeywordColor (Color color)
  {
    putClientProperty( KEYWORD_COLOR, color );
  }

  public void setKeywordFont (Font font)
  {
    putClientProperty( KEYWORD_FONT, font );
  }

  public Color getKeywordColor ()
  {
    return (Color) getClientProperty( KEYWORD_COLOR );
  }

  public void setCommonWordColor (Color color)
  {
    putClientProperty( COMMON_WORD_COLOR, color );
  }

  public void setCommonWordFont (Font font)
  {
    putClientProperty( COMMON_WORD_FONT, font );
  }

  public Color getCommonWordColor ()
  {
    return (Color) getClientProperty( COMMON_WORD_COLOR);
  }

  public void setCharLiteralColor (Color color)
  {
    putClientProperty( CHAR_LITERAL_COLOR, color );
  }

  public Color getCharLiteralColor ()
  {
    return (Color)  getClientProperty( CHAR_LITERAL_COLOR);
  }

  public void setMultiLineCommentColor (Color color)
  {
    putClientProperty( MULTI_LINE_COMMENT_COLOR, color );
  }

  public Color getMultiLineCommentColor ()
  {
    return (Color) getClientProperty( MULTI_LINE_COMMENT_COLOR );
  }

  public void setNumericLiteralColor (Color color)
  {
    putClientProperty( NUMERIC_LITERAL_COLOR, color );
  }

  public void setNumericLiteralFont (Font font)
  {
    putClientProperty( NUMERIC_LITERAL_FONT, font );
  }

  public Color getNumericLiteralColor ()
  {
    return (Color) getClientProperty( NUMERIC_LITERAL_COLOR );
  }

  public  void setSingleLineCommentColor (Color color)
  {
    putClientProperty( SINGLE_LINE_COMMENT_COLOR, color );
  }

  public Color getSingleLineCommentColor ()
  {
    return (Color) getClientProperty( SINGLE_LINE_COMMENT_COLOR );
  }

  public void setStringLiteralColor (Color color)
  {
    putClientProperty( STRING_LITERAL_COLOR, color );
  }

  public Color getStringLiteralColor ()
  {
    return (Color) getClientProperty( STRING_LITERAL_COLOR  );
  }

  public void setOperatorColor (Color color)
  {
    putClientProperty( OPERATOR_COLOR, color);
  }

  public void setDeclarationColor (Color color)
  {
    putClientProperty( DECLARED_TOKEN_COLOR, color);
  }

  public void setOperatorFont (Font font)
  {
    putClientProperty (OPERATOR_FONT, font);
  }

  public void setDeclarationFont (Font font)
  {
    putClientProperty (DECLARED_TOKEN_FONT, font);
  }

  public Color getOperatorColor ()
  {
    return (Color) getClientProperty( OPERATOR_COLOR);
  }
  
  /**
   * Throws the first problem found to the caller and returns normally only when the script passes
   * both validation and evaluation.
   */
  public void parseButton_Clicked() throws Throwable 
  {
    try 
    {      
      fInstanceFactory factory = fTaskManager.getInstance();
      
      // Each step reads getText() again and gets its own stream, because reading consumes a
      // stream.
      ByteArrayInputStream validateStream = new
          ByteArrayInputStream(fStringByteConverter.convert(getText()));
      
      // The parser is given the factory's task and trigger names, the same names the view factory
      // colors as library words.
      fScheduler validate = new fScheduler(validateStream,
          factory.getTaskNames(),factory.getTriggerNames());
      
      // validate reports a parse error as its return value. Null means none was reported, and
      // evaluation only runs after that.
      ParseException pe = validate.validate(
          new ByteArrayInputStream(fStringByteConverter.convert(getText())));
      
      if (pe != null)
        throw pe;
      
      ByteArrayInputStream readerStream = new
              ByteArrayInputStream(fStringByteConverter.convert(getText()));
      
      fScheduler reader = new fScheduler(readerStream,
          factory.getTaskNames(),factory.getTriggerNames());
      
      try 
      {
        // evaluate runs on a second parser built over a fresh stream of the same text, so it reads
        // from the start rather than where validation stopped.
        reader.evaluate();
      } catch (ParseException ex) 
      {
        throw ex;
      }

    } catch (Throwable e) 
    {
      throw e;
    }


  }
}
