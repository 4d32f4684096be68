/*
 * Copy, cut and paste keys that work whatever input method is active. A shared KeyListener maps
 * Ctrl+C, Ctrl+X, Ctrl+V, Ctrl+Insert, Shift+Delete and Shift+Insert onto JTextComponent clipboard
 * calls. An InputContext wrapper switches input to English while Ctrl is held and passes each key
 * event to that listener before its parent context. Setting the static handler to null stops later
 * attachments, and it also stops the wrapper's later events, which read the field anew each time.
 */
package org.obtetra.visuals;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.util.Locale;

import javax.swing.text.JTextComponent;

public class Utilities {
    public static final KeyListener DEFAULT_INTERNATIONALIZED_TEXT_BINDINGS_HANDLER=new DefaultInternationalizedTextBindingsHandler();
    public static KeyListener internationalized_text_bindings_handler=DEFAULT_INTERNATIONALIZED_TEXT_BINDINGS_HANDLER;
    
    public static void setInternationalizedBindingsOn(Component component) {
        // The handler is read at call time, so components attached earlier keep whatever listener
        // they got.
        if (internationalized_text_bindings_handler != null) component.addKeyListener(internationalized_text_bindings_handler);
    }
    
    public static class DefaultInternationalizedTextBindingsHandler extends KeyAdapter {
        /**
         * Set when a pressed key is handled as a binding, so the KEY_TYPED event that follows is
         * consumed too and its character stays out of the text.
         */
        boolean processingBinding=false;
        public DefaultInternationalizedTextBindingsHandler() { }
        public void keyPressed(KeyEvent e) {
            System.err.println("keyPressed");
            // skip events that are already consumed
            if (e.isConsumed()) return;
            
            int mods=e.getModifiers();
            int code=e.getKeyCode();
            
            if ((mods & (KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK)) != 0) {
                // Ctrl is checked before Shift, so Ctrl+Shift+Insert copies and Ctrl+Shift+V
                // pastes.
                if ((mods & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK) {
                    switch (code) {
                        case KeyEvent.VK_C:
                            copy(e);
                            e.consume();
                            processingBinding=true;
                            return;
                        case KeyEvent.VK_X:
                            cut(e);
                            e.consume();
                            processingBinding=true;
                            return;
                        case KeyEvent.VK_V:
                            paste(e);
                            e.consume();
                            processingBinding=true;
                            return;
                        case KeyEvent.VK_INSERT:
                            // Insert gives no KEY_TYPED, so nothing is marked.
                            copy(e);
                            e.consume();
                            return;
                    }
                }
                if ((mods & KeyEvent.SHIFT_MASK) == KeyEvent.SHIFT_MASK) {
                    switch (code) {
                        case KeyEvent.VK_DELETE:
                            cut(e);
                            e.consume();
                            processingBinding=true;
                            return;
                        case KeyEvent.VK_INSERT:
                            paste(e);
                            e.consume();
                            return;
                    }
                }
            }
        }
        public void keyReleased(KeyEvent e) {
            System.err.println("keyReleased");
        }
        public void keyTyped(KeyEvent e) {
            System.err.println("keyTyped");
            System.err.println("mods: " + e.getModifiers());
            // Only the one typed event right after a handled binding is consumed, then the flag
            // resets.
            if (processingBinding) { e.consume(); processingBinding=false; }
        }
        /**
         * Components that are not text components are left alone.
         */
        protected void copy(KeyEvent e) { Component c=e.getComponent(); if (c instanceof JTextComponent) ((JTextComponent)c).copy(); }
        protected void paste(KeyEvent e) { Component c=e.getComponent(); if (c instanceof JTextComponent) ((JTextComponent)c).paste(); }
        protected void cut(KeyEvent e) { Component c=e.getComponent(); if (c instanceof JTextComponent) ((JTextComponent)c).cut(); }
    }
    
    // InputContext wrapper that switches to English input while Ctrl is held
    // and passes key events to the bindings handler first
    public static class InternationalizedBindingsInputContext extends InputContext {
        /**
         * Receives every call this wrapper delegates, and every event the handler does not
         * consume.
         */
        InputContext parent;
        int currMods=0;
        /**
         * Null when no switch is active; otherwise the locale to restore once Ctrl is no longer
         * down.
         */
        Locale oldLoc=null;
        
        public InternationalizedBindingsInputContext(InputContext parent) { this.parent=parent; }
        /**
         * On the first key event with Ctrl down, it saves the locale and switches to English. It
         * restores the saved locale on the first event without Ctrl. The bindings handler, when
         * one is set, sees each key event first, and events it consumes never reach parent.
         */
        public void dispatchEvent(AWTEvent e) {
            System.err.println("Dispatch event: " + e.paramString());
            if (e instanceof KeyEvent) {
                KeyEvent keyEvent=(KeyEvent)e;
                currMods=keyEvent.getModifiers(); System.err.println(currMods);
                if ((currMods & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK) {
                    if (oldLoc == null) {
                        oldLoc=getLocale();
                        selectInputMethod(Locale.ENGLISH);
                    }
                } else if (oldLoc != null) {
                    selectInputMethod(oldLoc);
                    oldLoc=null;
                }
                int id = keyEvent.getID();
                KeyListener handler=Utilities.internationalized_text_bindings_handler;
                if (handler != null) {
                    if (id == KeyEvent.KEY_PRESSED) handler.keyPressed(keyEvent);
                    else if (id == KeyEvent.KEY_RELEASED) handler.keyReleased(keyEvent);
                    else if (id == KeyEvent.KEY_TYPED) handler.keyTyped(keyEvent);
                }
                // A consumed event stops here; events that are not key events always go on to
                // parent.
                if (keyEvent.isConsumed()) return;
            }
            
            
            parent.dispatchEvent(e);
        }
        public void dispose() { parent.dispose(); }
        public static InputContext getInstance() {
            System.err.println("getInstance() on InputContext");
            return null;
        }
        
        public boolean selectInputMethod(Locale locale) { System.err.println("selectInputMethod()"); return parent.selectInputMethod(locale); }
        public Locale getLocale() { return parent.getLocale(); }
        public void setCompositionEnabled(boolean enable)  { parent.setCompositionEnabled(enable); }
        public boolean isCompositionEnabled() { return parent.isCompositionEnabled(); }
        public void reconvert() { System.err.println("reconvert()"); parent.reconvert(); }
        public void removeNotify(Component comp) { parent.removeNotify(comp); }
        public void endComposition() { System.err.println("endComposition()"); parent.endComposition(); }
        public Object getInputMethodControlObject() { System.err.println("getInputMethodControlObject()"); return parent.getInputMethodControlObject(); }
    }
}
