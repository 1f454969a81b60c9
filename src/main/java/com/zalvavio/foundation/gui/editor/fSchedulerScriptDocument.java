package com.zalvavio.foundation.gui.editor;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.PlainDocument;

/**
 * Text of a scheduler script. Each line element whose end lies inside an open multi-line comment
 * carries MultilineCommentAttribute (as both name and value), so a view can tell that the next
 * line starts inside a comment. The marks are recomputed after every change.
 */
public class fSchedulerScriptDocument extends PlainDocument
{
	private static final long serialVersionUID = 1L;

	public static final Object MultilineCommentAttribute = new Object()
	{
		public String toString()
		{
			return "MultilineComment";
		}
	};

	public fSchedulerScriptDocument()
	{
		super();
	}

	protected void insertUpdate(AbstractDocument.DefaultDocumentEvent aChange, javax.swing.text.AttributeSet aAttributes)
	{
		super.insertUpdate(aChange, aAttributes);
		markComments();
	}

	protected void postRemoveUpdate(AbstractDocument.DefaultDocumentEvent aChange)
	{
		super.postRemoveUpdate(aChange);
		markComments();
	}

	/**
	 * Runs under the write lock that the changes hold. "//" ends the scan of a line and quoted
	 * text is skipped, so comment marks inside them do not count.
	 */
	private void markComments()
	{
		Element root = getDefaultRootElement();
		boolean inComment = false;
		for (int l = 0; l < root.getElementCount(); l++)
		{
			Element line = root.getElement(l);
			int start = line.getStartOffset();
			int end = Math.min(line.getEndOffset(), getLength());
			String text;
			try
			{
				text = getText(start, Math.max(0, end - start));
			}
			catch (BadLocationException e)
			{
				text = "";
			}
			inComment = scanLine(text, inComment);
			MutableAttributeSet set = (MutableAttributeSet) line.getAttributes();
			if (inComment)
			{
				set.addAttribute(MultilineCommentAttribute, MultilineCommentAttribute);
			}
			else
			{
				set.removeAttribute(MultilineCommentAttribute);
			}
		}
	}

	/**
	 * @return whether a multi-line comment is still open at the end of the line
	 */
	static boolean scanLine(String aLine, boolean aInComment)
	{
		boolean inComment = aInComment;
		char quote = 0;
		for (int i = 0; i < aLine.length(); i++)
		{
			char ch = aLine.charAt(i);
			char next = i + 1 < aLine.length() ? aLine.charAt(i + 1) : 0;
			if (inComment)
			{
				if (ch == '*' && next == '/')
				{
					inComment = false;
					i++;
				}
			}
			else if (quote != 0)
			{
				if (ch == '\\')
				{
					i++;
				}
				else if (ch == quote)
				{
					quote = 0;
				}
			}
			else if (ch == '"' || ch == '\'')
			{
				quote = ch;
			}
			else if (ch == '/' && next == '/')
			{
				break;
			}
			else if (ch == '/' && next == '*')
			{
				inComment = true;
				i++;
			}
		}
		return inComment;
	}
}
