package org.obtetra.nfmca;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.obtetra.nfmca.event.SoftlyLockable;

/**
 *
 * This class implements a document for use in the NFMCA client.
 *
 */
public class MUDDocument
	extends DefaultStyledDocument
	implements SoftlyLockable
{

	/**
	 * Written under lock, and volatile so that isSoftlyLocked() reads it without the lock. True
	 * while some thread holds the soft lock.
	 */
	private volatile boolean locked = false;

	private Object lock = new Object();

	public MUDDocument(StyleContext ctx)
	{
		super(ctx);
	}

	/**
	 * Blocks while the soft-lock is held. Returns after some
	 * other thread calls unlockSoftly().
	 * Returns true unless InterruptedException occurs.
	 *
	 */
	public boolean lockSoftly()
	{
		// The loop re-checks the flag after every wakeup, because notifyAll wakes every waiter and
		// only one may take the lock.
		synchronized(lock)
		{
			while(locked)
			{
				try
				{
					lock.wait();
				}
				catch(InterruptedException e)
				{
					System.err.println("Locking interrupted.");
					// On interrupt the lock is not taken, so a caller seeing false must not call
					// unlockSoftly().
					return false;
				}
			}

			locked = true;
			return true;
		}
	}

	/**
	 * Clears the flag whichever thread holds the lock, then wakes all waiters so one of them can
	 * take it.
	 */
	public void unlockSoftly()
	{
		synchronized(lock)
		{
			locked = false;
			lock.notifyAll();
		}
	}

	public boolean isSoftlyLocked()
	{
		return locked;
	}

	/**
	 * Inserts the mapped texts with locking, then notifies all observers.
	 * Does nothing for a null or empty list.
	 *
	 * @param pos the starting position &gt;= 0
	 * @param mappings list of [attributes, text]
	 * @exception BadLocationException the given position is not a valid
	 *   position within the document
	 */
	public void insertMappings(int pos, LinkedList mappings)
		throws BadLocationException
	{
		if(mappings == null || mappings.size() == 0)
			return;
		// The write lock covers both the content inserts and the element update, so readers never
		// see text without matching elements.
		writeLock();
		try
		{
			handleInsertMappings(pos, mappings);
		}
		finally
		{
			// Released in finally so a BadLocationException cannot leave the document
			// write-locked.
			writeUnlock();
		}
	}

	/**
	 * Inserts the mapped texts, then notifies all observers.
	 *
	 * @param offs the starting position &gt;= 0
	 * @param mappings list of [attributes, text]
	 * @exception BadLocationException the given position is not a valid
	 *   position within the document
	 */
	void handleInsertMappings(int offs, LinkedList mappings)
		throws BadLocationException
	{
		// Each mapping is an Object[] with attributes at [0] and a String at [1]. Null entries,
		// null texts and empty texts are skipped.
		int begin, end;
		begin = offs;
		end = offs;

		ListIterator lit = mappings.listIterator();

		if(!lit.hasNext())
			return;

		while(lit.hasNext())
		{
			Object[] attrs = (Object [])lit.next();

			if(attrs == null || attrs[1] == null)
				continue;

			String chunk = (String)attrs[1];
			int length = chunk.length();

			if(length == 0)
				continue;

			// Writing to the content directly fires no event per chunk. Chunks land back to back:
			// at offs 10, "ab" then "cde" leave end at 15.
			getContent().insertString(end, chunk);

			end += length;
		}

		// If every chunk was skipped, there is no event and no element update.
		if(end - begin == 0)
			return;

		// Synthesize a DocumentEvent from separately initiated content
		AbstractDocument.DefaultDocumentEvent evt =
			new AbstractDocument.DefaultDocumentEvent(begin, end - begin,
				DocumentEvent.EventType.INSERT);

		// Elements are rebuilt before listeners are told, so listeners see a consistent structure.
		insertUpdate(evt, mappings);
		fireInsertUpdate(evt);
	}

	/**
	 * Gets called to update the element structure for
	 * the inserted runs.
 	 *
 	 * @param mappings list of [attributes, text]
	 * @param chng the change event describing the
	 *  edit.
	 */
	protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng,
		LinkedList mappings)
	{
		int offset = chng.getOffset();
		int length = chng.getLength();
		DefaultStyledDocument.ElementSpec[] specs;

		/* Check if need to create new paragraphs.
		 * First step is to determine the paragraph we're in.
		 */
		DefaultStyledDocument.ElementSpec prevSpec = null;
		// The content already holds the new text, so offset + length is the first position after
		// it.
		Element paragraph = getParagraphElement(offset + length);
		AttributeSet paragraphAttr = paragraph.getAttributes();
		Element prevParagraph = getParagraphElement(offset);
		Element prevLeaf = prevParagraph.getElement(prevParagraph.getElementIndex(offset));
		// True when the insert ends exactly where the leaf holding offset ends.
		boolean insertingAtBoundry = (prevLeaf.getEndOffset() == offset + length);
		AttributeSet atts = prevLeaf.getAttributes();		

		try
		{
			Segment s = new Segment();
			Vector specBuff = new Vector();

			boolean insertingAfterNewline = false;
			short insertDirection = ElementSpec.OriginateDirection;

			/* If inserting after a newline, we need to add a new paragraph. */
			if(offset > 0)
			{
				// A newline just before the insert means the inserted text begins a new paragraph.
				getText(offset-1, 1, s);
				if(s.array[s.offset] == '\n')
				{
					insertingAfterNewline = true;
					insertDirection = createSpecsForInsertAfterNewline(paragraph,
									prevParagraph,
									paragraphAttr,
									specBuff,
									offset,
									offset+length);
					// Find the last start tag among the specs created so far
					for (int counter = specBuff.size() - 1; counter >= 0;
						 counter--) {
						// Keeps the last start tag so its direction can be adjusted below, or null
						// if none was made.
						prevSpec = (DefaultStyledDocument.ElementSpec)specBuff.elementAt(counter);
						if (prevSpec.getType() == DefaultStyledDocument.ElementSpec.StartTagType)
							break;
						prevSpec = null;
					}
				}
			}
			/* Otherwise new paragraphs take the attributes of the current one. */
			if(!insertingAfterNewline)
			{
				// Paragraphs opened by newlines inside the insert copy the attributes of the
				// paragraph holding offset.
				paragraphAttr = prevParagraph.getAttributes();
			}

			// Fetch the inserted text
			getText(offset, length, s);

			char[] txt = s.array;
			int n = s.offset + s.count;

			// Getting runs
			ListIterator lit = mappings.listIterator();
			// Null entries and null texts count as empty runs, as handleInsertMappings skipped them.
			Object[] attrs = (Object[])lit.next();
			AttributeSet run = attrs == null ? null : (AttributeSet)attrs[0];
			int runLength = attrs == null || attrs[1] == null ? 0 : ((String)attrs[1]).length();
			AttributeSet firstRun = null;
			if(runLength > 0)
				firstRun = run;

			// now breaking lines into spec elements...
			int lastSplit = s.offset;
			for(int i = s.offset; i < n; i++)
			{
				// The current run is used up: emit what remains of it and move on, skipping empty
				// runs. For "ab\nc" then "d", the newline yields content 3, then the end and start
				// tags. "c" then yields content 1 when i reaches 4, and "d" yields content 1 after
				// the loop.
				if(i - lastSplit >= runLength)
				{
					// make a new run
					if(runLength > 0)
					{
						specBuff.addElement(new DefaultStyledDocument.ElementSpec(run, DefaultStyledDocument.ElementSpec.ContentType, runLength));
					}
					do
					{
						Object[] a = (Object[])lit.next();
						run = a == null ? null : (AttributeSet)a[0];
						runLength = a == null || a[1] == null ? 0 : ((String)a[1]).length();
					}
					while(runLength == 0);

					if(firstRun == null)
						firstRun = run;

					lastSplit = i;
				}

				if(txt[i] == '\n')
				{
					// split
					int breakOffset = i + 1;
					specBuff.addElement(new DefaultStyledDocument.ElementSpec(run, DefaultStyledDocument.ElementSpec.ContentType, breakOffset - lastSplit));
					specBuff.addElement(new DefaultStyledDocument.ElementSpec(null, DefaultStyledDocument.ElementSpec.EndTagType));
					prevSpec = new DefaultStyledDocument.ElementSpec(paragraphAttr, DefaultStyledDocument.ElementSpec.StartTagType);
					specBuff.addElement(prevSpec);
					// Only the part of the run after the newline is still owed, and it is measured
					// from the new lastSplit.
					runLength -= (breakOffset - lastSplit);
					lastSplit = breakOffset;
				}
			}

			// remainder after the last newline
			if(lastSplit < n)
			{
				specBuff.addElement(new DefaultStyledDocument.ElementSpec(run, DefaultStyledDocument.ElementSpec.ContentType, runLength));
			}
			// Despite its name, this is the first spec. If it is content with the same attributes
			// as the leaf before the insert, it merges into that leaf.
			DefaultStyledDocument.ElementSpec lastEndSpec = (DefaultStyledDocument.ElementSpec)specBuff.firstElement();
			if(firstRun == null)
				firstRun = run;
			int docLength = getLength();

			if (lastEndSpec.getType() == DefaultStyledDocument.ElementSpec.ContentType &&
				atts.isEqual(firstRun)) {
				lastEndSpec.setDirection(DefaultStyledDocument.ElementSpec.JoinPreviousDirection);
			}

			// Decides how the last opened paragraph attaches: taken from the newline case,
			// fractured in mid-paragraph, or joined to the next paragraph only when the next
			// sibling is a branch.
			if (prevSpec != null) {
				if (insertingAfterNewline) {
					prevSpec.setDirection(insertDirection);
				}
				else if (prevParagraph.getEndOffset() != offset + length) {
					// Inserting text into the middle of the line on a single level.
					prevSpec.setDirection(DefaultStyledDocument.ElementSpec.JoinFractureDirection);
				}
				else {
					// Splitting up the previous paragraph, and we're tacking
					// the middle bit to the end of the first paragraph.
					Element tmp = prevParagraph.getParentElement();
					int index = tmp.getElementIndex(offset);

					if (index + 1 < tmp.getElementCount() &&
					!tmp.getElement(index + 1).isLeaf()) {
						prevSpec.setDirection(DefaultStyledDocument.ElementSpec.JoinNextDirection);
					}
				}
			}

			// At a leaf end that is not the document end, the last run merges into the following
			// leaf when their attributes are equal.
			if(insertingAtBoundry && offset + length < docLength)
			{
				lastEndSpec = (DefaultStyledDocument.ElementSpec)specBuff.lastElement();
				if(lastEndSpec.getType() == DefaultStyledDocument.ElementSpec.ContentType &&
					lastEndSpec.getDirection() != DefaultStyledDocument.ElementSpec.JoinPreviousDirection &&
					(prevSpec == null && (paragraph == prevParagraph || insertingAfterNewline) ||
					prevSpec != null && prevSpec.getDirection() != DefaultStyledDocument.ElementSpec.OriginateDirection))
				{
					Element next = paragraph.getElement(paragraph.getElementIndex(offset + length));
					if(next.isLeaf() && run.isEqual(next.getAttributes()))
					{
						lastEndSpec.setDirection(DefaultStyledDocument.ElementSpec.JoinNextDirection);
					}
				}
			}
			else if(!insertingAtBoundry)
			{
				// Inside a leaf that was fractured, the tail merges with the split leaf's
				// remainder when the last run matches it.
				if(prevSpec != null && prevSpec.getDirection() ==
					DefaultStyledDocument.ElementSpec.JoinFractureDirection)
				{
					lastEndSpec = (DefaultStyledDocument.ElementSpec)specBuff.lastElement();
					if(lastEndSpec.getType() == DefaultStyledDocument.ElementSpec.ContentType &&
						lastEndSpec.getDirection() != DefaultStyledDocument.ElementSpec.JoinPreviousDirection &&
						run.isEqual(atts))
					{
						lastEndSpec.setDirection(DefaultStyledDocument.ElementSpec.JoinNextDirection);
					}
				}
			}

			// Input-method composed text takes the leaf's attributes and is tagged as content. The
			// cast assumes the run is mutable.
			if(isComposedTextAttributeDefined(run))
			{
				MutableAttributeSet ma = (MutableAttributeSet)run;
				ma.addAttributes(atts);
				ma.addAttribute("$ename", "content");
			}

			specs =
				new DefaultStyledDocument.ElementSpec[specBuff.size()];
			specBuff.copyInto(specs);
			// The buffer applies the specs and records its element edits into chng.
			buffer.insert(offset, length, specs, chng);
		}
		catch(BadLocationException bl)
		{
			// Only logged. The caller still fires the insert event.
			System.err.println("Bad location in insertUpdate(): " + bl);
		}
	}

	/**
	 * Adds the tags that close the old paragraph and open the new one. Returns the direction for
	 * the opening start tag.
	 */
	short createSpecsForInsertAfterNewline(Element paragraph,
		Element prevParagraph,
		AttributeSet attr,
		Vector specs,
		int startOffset, int endOffset)
	{
		// With a shared parent, one end tag and one start tag suffice.
		if(paragraph.getParentElement() == prevParagraph.getParentElement())
		{
			// Both paragraphs share a parent: close one and open the next.
			specs.addElement(new DefaultStyledDocument.ElementSpec(attr, DefaultStyledDocument.ElementSpec.EndTagType));
			specs.addElement(new DefaultStyledDocument.ElementSpec(attr, DefaultStyledDocument.ElementSpec.StartTagType));
			if(prevParagraph.getEndOffset() != endOffset)
			{
				// Inserting text into the middle of the line on a single level.
				return DefaultStyledDocument.ElementSpec.JoinFractureDirection;
			}
			else
			{
				// Splitting up the previous paragraph, and we're tacking
				// the middle bit to the end of the first paragraph.
				Element tmp = prevParagraph.getParentElement();
				int index = tmp.getElementIndex(startOffset);
				if(index + 1 < tmp.getElementCount())
				{
					return DefaultStyledDocument.ElementSpec.JoinNextDirection;
				}
			}
		}
		else
		{
			/* Close up to the common ancestor, then reopen the
			 * branch leading to the new paragraph.
			 */
			Vector fracturedElements = new Vector();
			Vector tempVector = new Vector();

			// The chain runs from prevParagraph up to the root. A match's index in it is the
			// number of levels to close.
			for(Element e = prevParagraph; e != null; e = e.getParentElement())
			{
				fracturedElements.addElement(e);
			}

			Element tmp = paragraph;

			int commonIndex = -1;
			while(tmp != null)
			{
				if((commonIndex = fracturedElements.indexOf(tmp)) != -1)
					break;

				tempVector.addElement(tmp);
				tmp = tmp.getParentElement();
			}

			if(tmp != null)
			{
				for(int fi = 0; fi < commonIndex; fi++)
				{
					specs.addElement(new DefaultStyledDocument.ElementSpec(null, DefaultStyledDocument.ElementSpec.EndTagType));
				}

				ElementSpec es = null;
				// Reopens the path from the common ancestor downward. Every level but the
				// innermost joins its existing next element.
				for(int ti = tempVector.size() - 1; ti >= 0; ti--)
				{
					Element curParent = (Element)tempVector.elementAt(ti);
					es = new DefaultStyledDocument.ElementSpec(curParent.getAttributes(), DefaultStyledDocument.ElementSpec.StartTagType);
					if(ti > 0)
					{
						es.setDirection(DefaultStyledDocument.ElementSpec.JoinNextDirection);
					}
					specs.addElement(es);
				}
				if(tempVector.size() > 0)
				{
					return DefaultStyledDocument.ElementSpec.JoinNextDirection;
				}

				return DefaultStyledDocument.ElementSpec.JoinFractureDirection;
			}
		}

		// Returned when no common ancestor exists, or when a split at a paragraph end has no
		// following sibling.
		return DefaultStyledDocument.ElementSpec.OriginateDirection;
	}

	static boolean isComposedTextAttributeDefined(AttributeSet attr)
	{
		// Null-safe, so a missing run yields false.
		return (attr != null &&
			attr.isDefined(StyleConstants.ComposedTextAttribute));
	}
}
