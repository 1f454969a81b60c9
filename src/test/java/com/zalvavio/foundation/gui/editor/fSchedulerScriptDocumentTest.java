package com.zalvavio.foundation.gui.editor;

import static org.junit.Assert.assertEquals;

import javax.swing.text.Document;
import javax.swing.text.Element;

import org.junit.Test;

/**
 * The multi-line comment marks the script view reads to colour a line that starts inside a
 * comment. Headless: only the document is used.
 */
public class fSchedulerScriptDocumentTest
{
	private static String marks(Document aDocument)
	{
		StringBuilder sb = new StringBuilder();
		Element root = aDocument.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++)
		{
			sb.append(root.getElement(i).getAttributes().isDefined(fSchedulerScriptDocument.MultilineCommentAttribute) ? 'C' : '-');
		}
		return sb.toString();
	}

	@Test
	public void linesEndingInsideACommentAreMarked() throws Exception
	{
		Document doc = new fSchedulerScriptEditorKit().createDefaultDocument();
		doc.insertString(0, "a = 1; /* open\nstill in\nend */ b = 2;\nc = \"/*\"; // /* not one\nd", null);
		assertEquals("CC---", marks(doc));

		// Removing the comment's opening clears the marks of the lines after it.
		doc.remove(7, 2);
		assertEquals("-----", marks(doc));

		// A comment opened on the last line marks it.
		doc.insertString(doc.getLength(), " /*", null);
		assertEquals("----C", marks(doc));
	}
}
