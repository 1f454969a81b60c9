/*
 * Supplies the text views that paint scheduler scripts with syntax colors. All views share two
 * static collections. keywordMap maps each recognised word to a token type and is built once from
 * fixed keywords plus the instance factory's task and trigger names. declarations grows as names
 * following "declare" are found while painting. ScriptView walks each painted span character by
 * character and splits it into identifiers, numbers, literals, comments and operators. It takes
 * each token's color and font from client properties on the editor component. Whether a line
 * starts inside a multi-line comment comes from the attributes on the previous line's element.
 */
package com.zalvavio.foundation.gui.editor;

import com.zalvavio.foundation.scheduler.parser.fInstanceFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class fSchedulerScriptViewFactory implements ViewFactory
{
  /**
   * Token-type values stored in keywordMap and matched by the color and font lookups in
   * ScriptView; a word with no entry is drawn in the component's own foreground and font.
   */
  public static final String KEYWORD = "0";
  public static final String COMMON_LIBRARY_CLASS = "2";
  public static final String DECLARED_TOKEN = "3";

  /**
   * Both are static, so all views share them, and entries added while painting one editor affect
   * every other; nothing here removes entries from either.
   */
  private static Map<String, String> keywordMap = null;
  private static Vector<String> declarations = null;

  /**
   * Task and trigger names are put after the fixed keywords, so a name equal to a keyword is
   * colored as a library word instead. An exception while reading the names is swallowed and keeps
   * whatever entries were added before it. With a null factory only the fixed keywords are
   * returned.
   */
  protected static Map<String, String> createKeywordMap(fInstanceFactory fact)
  {
    Map<String, String> map = new HashMap<String, String>();
    map.put("scheduler", KEYWORD);
    map.put("when", KEYWORD);
    map.put("else", KEYWORD);
    map.put("every", KEYWORD);
    map.put("declare", KEYWORD);
    map.put("initialise", KEYWORD);
    map.put("help", KEYWORD);
    map.put("or", KEYWORD);
    map.put("and", KEYWORD);
    map.put("true", KEYWORD);
    map.put("false", KEYWORD);
    map.put("null", KEYWORD);
    if (fact != null)
    {
      try
      {
        Vector e= fact.getTaskNames();
        for (int count=0; count < e.size(); count++)
          map.put((String)e.elementAt(count), COMMON_LIBRARY_CLASS);
        e = fact.getTriggerNames();
        for (int count=0; count < e.size(); count++)
          map.put((String)e.elementAt(count), COMMON_LIBRARY_CLASS);
      } catch (Exception e)
      {
      }
    }
    return map;
  }

  public fSchedulerScriptViewFactory()
  {
    // Only the first successful construction builds the map. If getting the instance throws,
    // keywordMap stays null and the next factory constructed tries again.
    if (keywordMap == null)
    {
      try
      {
          keywordMap = fSchedulerScriptViewFactory.createKeywordMap(fTaskManager.getInstance());
      }
      catch (Exception e)
      {
      }
    }
    if (declarations == null)
      declarations = new Vector<String>();
  }

  public View create(Element element)
  {
    // Each element gets its own view, but every view reads the shared static map and declarations
    // list.
    return new ScriptView(element);
  }

  private static class ScriptView extends PlainView
  {
    public ScriptView(Element element)
    {
      super(element);
    }

    protected int drawUnselectedText (Graphics g, int x, int y, int p0, int p1) 
    throws BadLocationException
    {
      // p1 is clamped to the document length, so the length passed on never runs past the end of
      // the text.
      int dlen = getDocument().getLength();
      int end = p1 < dlen ? p1 : dlen;
      return scanParagraph (g, x, y, p0, end - p0);
    }

    private boolean isParagraphInComment (int start)
    {
      boolean inComment = false;
      // Looks at the line element holding the character just before start. At offset 0 there is no
      // earlier line, so painting begins outside a comment.
      if ( start > 0)
      {
        Element root = getDocument().getDefaultRootElement ();
        Element prevLine = root.getElement( root.getElementIndex( start - 1 ) );
        AttributeSet set = prevLine.getAttributes();
        inComment = set.containsAttribute( fSchedulerScriptDocument.MultilineCommentAttribute,
                                               fSchedulerScriptDocument.MultilineCommentAttribute );
      }
      return inComment;
   }

   private void scanForDeclarations (fSchedulerScriptSegment segment, String identifier, String previousIdentifier)
   {
     // Only the identifier right after "declare" (in any case) is examined, and only when it is
     // longer than one character.
     if (previousIdentifier != null)
     {
        if (previousIdentifier.equalsIgnoreCase ("declare"))
        {
          String str = segment.toString();
          // indexOf finds the first occurrence of identifier in the whole painted text, then skips
          // it and one separator character. The declared name runs up to the next space, or up to
          // "(" when no space follows. For declare Task myJob (x), "Task" is at 8, index becomes
          // 13, the rest is "myJob (x)", and "myJob" is recorded.
          int index = str.indexOf(identifier);
          if (index != -1)
          {
            if (identifier.length() > 1)
            {
              index = index + identifier.length() + 1;
              if (index < str.length())
              {
                str = str.substring(index);
                if (str.indexOf(" ") != -1)
                {
                  int nameEndPos = str.indexOf(" ");
                  if (nameEndPos != -1)
                  {
                    String name = str.substring(0, nameEndPos);
                    // The list check keeps each name once; the map entry makes later lookups of
                    // that name return DECLARED_TOKEN.
                    if (!declarations.contains(name))
                    {
                      declarations.addElement(name);
                      keywordMap.put(name, DECLARED_TOKEN);
                    }
                  }
                }
                else
                {
                  if (str.indexOf("(") != -1)
                  {
                    String name = str.substring(0,(str.indexOf("(")));
                    if (!declarations.contains(name))
                    {
                      declarations.addElement(name);
                      keywordMap.put(name, DECLARED_TOKEN);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }


    private boolean isDeclaration (String identifier)
    {
      if (declarations.contains(identifier))
        return true;
      else
        return false;
    }

    /**
     * Each token is drawn at document offset p + i so drawTabbedText expands tabs from the right
     * position. The x where drawing stopped is returned to PlainView.
     */
    private int scanParagraph (Graphics g, int x, int y, int start, int len) throws BadLocationException
    {
      fSchedulerScriptSegment line = new fSchedulerScriptSegment();
      JTextComponent c = (JTextComponent)getContainer();
      int p = start;
      getDocument().getText (p, len, line);
      boolean inComment = isParagraphInComment (start);
      String previousIdentifier = null;
      // Each branch advances i by the length of the token it drew
      for (int i = 0; i < line.length(); )
      {
        char ch = line.charAt(i);
        if (Character.isJavaIdentifierStart (ch) && !inComment)
        {
          // scanForDeclarations records the name after the current identifier, so that name's map
          // entry already exists when the loop reaches it and it is colored as declared.
          String identifier = scanIdentifier (line, i);
          String token = keywordMap.get (identifier);
          scanForDeclarations(line, identifier, previousIdentifier);
          previousIdentifier = identifier;
          int n = identifier.length();
          Font font = getFontForTokenType (token);
          Color color = getColorForTokenType (token);
          Segment segment = getLineBuffer();
          getDocument().getText (p + i, n, segment);
          g.setColor (color);
          g.setFont (font);
          x = Utilities.drawTabbedText (segment, x, y, g, this, p + i);
          i += n;
        }
        else if (Character.isDigit (ch) && !inComment)
        {
          // Only plain digits are taken, so "3.5" is drawn as "3", a default-colored ".", then
          // "5". Digits inside an identifier such as "x1" are consumed by the identifier branch.
          String digit = scanNumericLiteral (line, i);
          int n = digit.length();
          Color color = (Color) c.getClientProperty (fSchedulerScriptEditorPane.NUMERIC_LITERAL_COLOR);
          Font font = (Font) c.getClientProperty( fSchedulerScriptEditorPane.NUMERIC_LITERAL_FONT);
          Segment segment = getLineBuffer();
          getDocument().getText (p + i, n, segment);
          g.setColor (color);
          g.setFont (font);
          x = Utilities.drawTabbedText (segment, x, y, g, this, p + i);
          i += n;
        }
        else if (ch == '\"'&& !inComment)
        {
          // n includes both quotes when the literal closes within the span; an unclosed literal
          // runs to the newline or the end of the span.
          int n = scanStringLiteral (line, i);
          Segment segment = getLineBuffer();
          getDocument().getText (p + i, n, segment);
          g.setColor ((Color) c.getClientProperty (fSchedulerScriptEditorPane.STRING_LITERAL_COLOR));
          g.setFont (c.getFont());
          x = Utilities.drawTabbedText (segment, x, y, g, this, p + i);
          i = i + n;
        }

        else if (ch == '\'' && !inComment)
        {
          int n = scanCharLiteral (line, i);
          Segment segment = getLineBuffer();
          getDocument().getText (p + i, n, segment);
          g.setColor ((Color) c.getClientProperty( fSchedulerScriptEditorPane.CHAR_LITERAL_COLOR));
          x = Utilities.drawTabbedText (segment, x, y, g, this, p+i);
          i = i + n;
        }

        else if (isSingleLineCommentStart(line,i ) && !inComment)
        {
           int n = scanSingleLineComment (line, i);
           Segment segment = getLineBuffer();
           getDocument().getText(p + i, n, segment);
           g.setColor (( Color) c.getClientProperty( fSchedulerScriptEditorPane.SINGLE_LINE_COMMENT_COLOR));
           x = Utilities.drawTabbedText (segment, x, y, g, this, p + i);
           i = i + n;
        }

         else if (isMultiLineCommentEnd(line, i) && inComment)
         {
           Segment segment = getLineBuffer();
           getDocument().getText (p + i, 2, segment);
           g.setColor( (Color) c.getClientProperty( fSchedulerScriptEditorPane.MULTI_LINE_COMMENT_COLOR));
           x = Utilities.drawTabbedText (segment, x, y, g, this, p + i);
           inComment = false;
           i = i + 2;
         }

       else if (isMultiLineCommentStart(line, i))
         {
           int count = scanMultiLineComment (line, i);
           Segment segment = getLineBuffer();
           getDocument().getText (p + i, count, segment);
           g.setColor( (Color) c.getClientProperty( fSchedulerScriptEditorPane.MULTI_LINE_COMMENT_COLOR));
           x = Utilities.drawTabbedText( segment, x, y, g, this, p+i);
           i = i + count;
          }

        else if ( isOperator (ch) && !inComment )
        {
          Color color = (Color) c.getClientProperty( fSchedulerScriptEditorPane.OPERATOR_COLOR);
          Font font = (Font) c.getClientProperty(fSchedulerScriptEditorPane.OPERATOR_FONT);
          Segment segment = getLineBuffer();
          getDocument().getText (p + i, 1, segment);
          g.setColor (color);
          g.setFont( font);
          x = Utilities.drawTabbedText (segment, x, y, g, this, p+i);
          i = i + 1;
        }
       else
        {
          Color color;
          if (inComment)
            color = (Color) c.getClientProperty( fSchedulerScriptEditorPane.MULTI_LINE_COMMENT_COLOR);
          else
            color = c.getForeground();
          Segment segment = getLineBuffer();
          getDocument().getText (p + i, 1, segment);
          g.setColor (color);
          g.setFont (c.getFont());
          x = Utilities.drawTabbedText (segment, x, y, g, this, p+i);
          i = i + 1;
        }
      }
      return x;

    }

    /**
     * A null type (a word not in keywordMap) gives the foreground; a known type gives its client
     * property.
     */
    private Color getColorForTokenType (String type)
    {
      JTextComponent component = (JTextComponent) getContainer();
      Color color = component.getForeground();
      if (type == null)
        return component.getForeground();
      else if (type.equalsIgnoreCase(KEYWORD))
        color = (Color) component.getClientProperty(fSchedulerScriptEditorPane.KEYWORD_COLOR);
      else if (type.equalsIgnoreCase(COMMON_LIBRARY_CLASS))
        color = (Color) component.getClientProperty(fSchedulerScriptEditorPane.COMMON_WORD_COLOR);
      else if (type.equalsIgnoreCase(DECLARED_TOKEN))
        color = (Color) component.getClientProperty(fSchedulerScriptEditorPane.DECLARED_TOKEN_COLOR);
      return color;
    }

    /**
     * Same mapping as for colors. The pane's constructor sets no fonts, so a keyword, library word
     * or declared name gets a null font here unless a font setter was called.
     */
    private Font getFontForTokenType (String type)
    {
      JTextComponent c = (JTextComponent) getContainer();
      Font f = c.getFont();
      if (type == null)
        return c.getFont();
      else if (type.equalsIgnoreCase(KEYWORD))
        f = (Font) c.getClientProperty(fSchedulerScriptEditorPane.KEYWORD_FONT);
      else if (type.equalsIgnoreCase(COMMON_LIBRARY_CLASS))
        f = (Font) c.getClientProperty(fSchedulerScriptEditorPane.COMMON_WORD_FONT);
      else if (type.equalsIgnoreCase(DECLARED_TOKEN))
        f = (Font) c.getClientProperty(fSchedulerScriptEditorPane.DECLARED_TOKEN_FONT);
      return f;
    }

    private boolean isSingleLineCommentStart(fSchedulerScriptSegment segment, int index)
    {
      return segment.charAt( index) == '/' &&
             index + 1 < segment.length() &&
             segment.charAt( index + 1) == '/';
    }

    /**
     * Counts up to but not including the newline, or to the end of the span.
     */
    private int scanSingleLineComment (fSchedulerScriptSegment segment, int index)
    {
      int count = 0;
      while (count < segment.length() - index)
      {
        char ch = segment.charAt( index + count);
        if (ch == '\n')
          break;
        else
        {
          count ++;
        }
      }
      return count;
    }

    private boolean isMultiLineCommentStart (fSchedulerScriptSegment segment, int index)
    {
      return segment.charAt(index) == '/' &&
             index + 1 < segment.length() &&
             segment.charAt(index + 1) == '*';

    }

    private boolean isMultiLineCommentEnd (fSchedulerScriptSegment segment, int index)
    {
      return segment.charAt (index) == '*' &&
             index + 1 < segment.length() &&
             segment.charAt(index + 1) == '/';
    }

    private int scanMultiLineComment (fSchedulerScriptSegment segment, int index)
    {
      int count = 0;
      boolean foundStop = false;
      while (count < segment.length() - index)
      {
        char ch = segment.charAt( index + count);
        if (foundStop && ch == '/')
        {
          count ++;
          break;
        }
        else
          foundStop = false;
        if (ch == '\n')
          break;
        else if (ch == '*')
          foundStop = true;
        count ++;
      }
      return count;
    }

    /**
     * count starts at 1 to step over the opening quote. Each backslash flips foundBackSlash, so a
     * pair cancels out and only an odd run escapes the next quote. For the six characters "a\"b"
     * with their outer quotes, the escaped quote is skipped and the result is 6.
     */
    private int scanStringLiteral (fSchedulerScriptSegment segment, int index)
    {
      boolean inQuote = true;
      boolean foundBackSlash = false;
      int count = 1;
      while (count < segment.length() - index)
      {
        char ch = segment.charAt (index + count);
        if (ch == '\\')
        {
          foundBackSlash = !foundBackSlash;
          count++;
        }
        else if (ch == '\n')
          return count;
        else if (ch == '\"' && !foundBackSlash)
        {
          return ++count;
        }
        else
        {
          if (foundBackSlash)
            foundBackSlash = false;
          count ++;
        }
      }
      return count;
    }

    /**
     * Same rules as scanStringLiteral, with a single quote as the delimiter.
     */
    private int scanCharLiteral (fSchedulerScriptSegment segment, int index)
    {
      boolean inQuote = true;
      boolean foundBackSlash = false;
      int count = 1;
      while (count < segment.length() - index)
      {
        char ch = segment.charAt (index + count);
        if (ch == '\\')
        {
          foundBackSlash = !foundBackSlash;
          count++;
        }
        else if (ch == '\n')
        {
          return count;
        }
        else if (ch == '\'' && !foundBackSlash)
        {
          return ++count;
        }
        else
        {
          if (foundBackSlash)
            foundBackSlash = false;
          count ++;
        }
      }
      return count;
    }

    /**
     * Copies the whole segment into a String on every call, then extends from index while
     * characters are Java identifier parts; returns "" if the first character cannot start one.
     */
    private String scanIdentifier (fSchedulerScriptSegment segment, int index)
    {
      String token = new String (segment.array, segment.offset, segment.count);
      int count = 0;
      char ch = token.charAt (index);
      if (!Character.isJavaIdentifierStart (ch))
        return "";
      count = 1;
      while (count < token.length() - index)
      {
        ch = token.charAt( index + count);
        if (Character.isJavaIdentifierPart  (ch))
        {
          count ++;
        }
        else
         break;
      }
      return token.substring( index, index + count);
    }

    /**
     * Returns the run of digits from index, which is empty if the character at index is not a
     * digit.
     */
    private String scanNumericLiteral (fSchedulerScriptSegment segment, int index)
    {
      String token = new String( segment.array, segment.offset, segment.count);
      int count = 0;
      while (count < token.length() - index)
      {
        char ch = token.charAt( index + count);
        if (Character.isDigit( ch))
          count ++;
        else
          break;
      }
      return token.substring (index, index +count);
    }

    /**
     * Dots, commas, parentheses and braces are not listed, so they are drawn in the default color.
     */
    private boolean isOperator (char ch )
    {
      return ch == '-' || ch == '+' || ch == '*' || ch == '/' || ch == '<' ||
             ch == '>'|| ch == '!' || ch == '~' || ch == '%' || ch == '^' ||
             ch == '&'|| ch == '|' || ch == '=';
    }
  }
}
