package com.zalvavio.foundation.gui.editor;

import javax.swing.text.Segment;

/**
 * A line of script text read from the document; charAt and length count from the segment's own
 * offset, as in Segment.
 */
public class fSchedulerScriptSegment extends Segment
{
	public fSchedulerScriptSegment()
	{
		super();
	}
}
