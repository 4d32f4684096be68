/*
 * Unit tests of MUDDocument.insertMappings and of MUDQueueThread, with no socket or window. The
 * insert tests build lists of {attributes, text} pairs and check, character by character, which
 * foreground colour the document ends up with. The queue tests start a worker over a document,
 * enqueue tasks with a boolean that the tests set to true for asynchronous items, and record the
 * order the tasks run in and whether the document's soft lock is held meanwhile.
 */
package org.obtetra.nfmca;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.junit.Test;

import org.obtetra.nfmca.event.MUDQueueThread;

public class DocumentAndQueueTest {

  private static SimpleAttributeSet colour(Color c) {
    SimpleAttributeSet a = new SimpleAttributeSet();
    StyleConstants.setForeground(a, c);
    return a;
  }

  /**
   * Each pair becomes an Object[] {attributes, text} in a raw LinkedList, the form that
   * insertMappings takes.
   */
  private static LinkedList runs(Object... attributesAndTexts) {
    LinkedList runs = new LinkedList();
    for (int i = 0; i < attributesAndTexts.length; i += 2) {
      runs.add(new Object[] {attributesAndTexts[i], attributesAndTexts[i + 1]});
    }
    return runs;
  }

  private static void assertColours(MUDDocument doc, String expected) {
    for (int i = 0; i < expected.length(); i++) {
      Color c = StyleConstants.getForeground(doc.getCharacterElement(i).getAttributes());
      // 'b', 'g' and 'r' stand for blue, green and red, and any other character for black, which
      // is what getForeground returns for unstyled text.
      Color want = expected.charAt(i) == 'b' ? Color.blue : expected.charAt(i) == 'g' ? Color.green
          : expected.charAt(i) == 'r' ? Color.red : Color.black;
      assertEquals("at " + i, want, c);
    }
  }

  @Test
  public void insertMappingsGivesEachRunItsAttributesAcrossLinesAndSkipsEmptyRuns() throws Exception {
    MUDDocument doc = new MUDDocument(new StyleContext());
    doc.insertString(0, "> ", null);
    SimpleAttributeSet red = colour(Color.red);
    SimpleAttributeSet blue = colour(Color.blue);
    SimpleAttributeSet green = colour(Color.green);
    // The red "" and red null runs are expected to be skipped; only blue "ab\n", green "c\nd" and
    // blue "e" add text.
    LinkedList mappings = runs(red, "", blue, "ab\n", red, null, green, "c\nd", blue, "e");
    // A null head element goes in front of the pairs; the expected text shows that it adds
    // nothing.
    mappings.addFirst(null);
    doc.insertMappings(doc.getLength(), mappings);
    assertEquals("> ab\nc\nde", doc.getText(0, doc.getLength()));
    // Traced: "> " is unstyled at 0 and 1, "ab\n" is blue at 2 to 4, "c\nd" is green at 5 to 7,
    // and "e" is blue at 8.
    assertColours(doc, "--bbbgggb");
    // Three paragraphs: "> ab\n", "c\n" and "de".
    assertEquals(3, doc.getDefaultRootElement().getElementCount());

    // Into the middle of a leaf: the first run matches the leaf, the last one keeps its own colour.
    MUDDocument mid = new MUDDocument(new StyleContext());
    mid.insertString(0, "abcdef", null);
    mid.insertMappings(3, runs(new SimpleAttributeSet(), "x\ny", red, "z"));
    assertEquals("abcx\nyzdef", mid.getText(0, mid.getLength()));
    // Traced: "abcx\nyzdef" has the red "z" at 6, and everything else carries the plain leaf's
    // attributes.
    assertColours(mid, "------r---");
  }

  @Test
  public void insertMappingsOfNothingChangesNothing() throws Exception {
    MUDDocument doc = new MUDDocument(new StyleContext());
    int[] events = new int[1];
    doc.addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { events[0]++; }
      public void removeUpdate(DocumentEvent e) { events[0]++; }
      public void changedUpdate(DocumentEvent e) { events[0]++; }
    });
    // A null list, an empty list and a list of empty runs must each leave the document unchanged
    // and fire no event.
    doc.insertMappings(0, null);
    doc.insertMappings(0, new LinkedList());
    doc.insertMappings(0, runs(colour(Color.red), "", colour(Color.blue), ""));
    assertEquals(0, doc.getLength());
    assertEquals(0, events[0]);
  }

  @Test
  public void asynchronousItemsRunBeforeTheNextSynchronousOnesUnderTheSoftLock() throws Exception {
    MUDDocument lockable = new MUDDocument(new StyleContext());
    MUDQueueThread queue = new MUDQueueThread(lockable);
    // As a daemon, a worker stuck on a latch cannot keep the JVM alive.
    queue.setDaemon(true);
    queue.start();
    // Waiting until the worker is idle makes the first item reach a worker that is already
    // waiting.
    ClientFixture.waitFor(() -> queue.getState() == Thread.State.WAITING, "the queue to wait");
    List<String> order = Collections.synchronizedList(new ArrayList<String>());
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // This item blocks on release and keeps the worker busy, so the next three items queue up
    // behind it.
    queue.enqueue(() -> {
      order.add("s1 locked " + lockable.isSoftlyLocked());
      started.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }, false);
    // Only after s1 is running are the other items added, so s2, s3 and a1 are all queued at once.
    started.await();
    queue.enqueue(() -> order.add("s2"), false);
    queue.enqueue(() -> order.add("s3"), false);
    queue.enqueue(() -> order.add("a1"), true);
    release.countDown();
    ClientFixture.waitFor(() -> order.size() == 4, "all four items");
    // a1 was enqueued last but runs right after s1 and before s2 and s3, and s1 saw the soft lock
    // held.
    assertEquals(Arrays.asList("s1 locked true", "a1", "s2", "s3"), order);
    ClientFixture.waitFor(() -> !lockable.isSoftlyLocked(), "the soft lock to be released");
  }

  @Test
  public void itemsEnqueuedWhileTheWorkerIsNotWaitingStillRun() throws Exception {
    List<String> done = Collections.synchronizedList(new ArrayList<String>());
    MUDQueueThread[] queue = new MUDQueueThread[1];
    // The worker releases the soft lock after a pass has ended and before it waits again.
    MUDDocument lockable = new MUDDocument(new StyleContext()) {
      // Hooks the point between passes, where the worker has released the soft lock but is not yet
      // waiting.
      public void unlockSoftly() {
        super.unlockSoftly();
        // Only after the first item, so exactly one extra item is enqueued at that moment.
        if (done.size() == 1) {
          queue[0].enqueue(() -> done.add("between passes"), false);
        }
      }
    };
    queue[0] = new MUDQueueThread(lockable);
    queue[0].setDaemon(true);
    // Enqueued before start(), so before the worker has ever waited.
    queue[0].enqueue(() -> done.add("before the first wait"), false);
    queue[0].start();
    ClientFixture.waitFor(() -> done.size() == 2, "both items");
  }
}
