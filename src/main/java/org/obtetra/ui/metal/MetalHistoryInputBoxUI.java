/*
 * Metal look for a combo box whose editor keeps its own history. It supplies a triangle arrow
 * button, a layout manager, a minimum size and a current-value rectangle, which work together so
 * the editor fills the box beside the arrow. The layout manager places the arrow button from its
 * preferred size first. It then gives the editor the rectangle from rectangleForCurrentValue,
 * which reads the arrow's current width, so the arrow must be sized before that rectangle is
 * computed. Keyboard navigation of the list is switched off, so the editor gets Up and Down.
 */
package org.obtetra.ui.metal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ActionMapUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.plaf.metal.MetalLookAndFeel;

/** MetalHistoryInputBoxUI.java

Metal UI delegate for HistoryInputBox.
Just use a HistoryInputBox in place of a JComboBox.
*/
public class MetalHistoryInputBoxUI extends MetalComboBoxUI {
    public MetalHistoryInputBoxUI() { }
    
    /**
     * Each component gets its own delegate, because the superclass keeps the combo box and its
     * parts in instance fields.
     */
    public static ComponentUI createUI(JComponent c) { return new MetalHistoryInputBoxUI(); }
    
    /**
     * The superclass installs its bindings first so that the ones below override them. They go
     * into a map of this combo box's own, in front of the action map that the look and feel shares
     * among all combo boxes, and map the names to a no-op action, so this combo box no longer
     * moves its own selection on these keys. The editor's key listener handles Up and Down instead.
     */
    protected void installKeyboardActions() {
        super.installKeyboardActions();
        
        // drop the list navigation actions of the combo box
        ActionMap aMap = new ActionMapUIResource();
        // With the previous UI map as parent, any action name not overridden below still resolves
        // to the shared action.
        aMap.setParent(SwingUtilities.getUIActionMap(comboBox));
        SwingUtilities.replaceUIActionMap(comboBox, aMap);
        DumbAction dumbAction = new DumbAction();
        aMap.put("selectNext", dumbAction);
        aMap.put("selectPrevious", dumbAction);
        aMap.put("pageDownPassThrough", dumbAction);
        aMap.put("pageUpPassThrough", dumbAction);
    }
    
    protected JButton createArrowButton() {
        MetalHistoryInputBoxIcon icon = new MetalHistoryInputBoxIcon();
        JButton button = new MetalComboBoxButton(comboBox, icon, comboBox.isEditable(), currentValuePane, listBox);
        button.setIcon(icon);
        button.setMargin(new Insets(5,2,5,2));
        // Sizing the button now gives getMinimumSize and rectangleForCurrentValue, which read
        // getWidth(), a real width before the first layout.
        button.setSize(button.getPreferredSize());
        return button;
    }
    
    public Dimension getMinimumSize(JComponent c) { //differs from BasicComboBoxUI
        // A copy is returned so callers cannot change the cached value.
        if (!isMinimumSizeDirty) return new Dimension(cachedMinimumSize);
        
        Dimension size = getDisplaySize();
        Insets insets = getInsets();
        
        // Only the width is padded: display width 100, insets 2 and 2, and a 16 pixel arrow give
        // 120, while the height stays the display height.
        size.width += insets.left + insets.right + arrowButton.getWidth();
        
        cachedMinimumSize.setSize(size.width, size.height);
        isMinimumSizeDirty = false;
        return new Dimension(size);
    }
    
    protected LayoutManager createLayoutManager() {
        return new HistoryInputBoxLayoutManager();
    }
    
    /**
     * The editor spans the full height from y 0, between the side insets and beside the arrow; for
     * a 120 pixel box with insets of 2 and a 16 pixel arrow it is x 2, width 100 left to right, or
     * x 18 right to left.
     */
    protected Rectangle rectangleForCurrentValue() {
        int width = comboBox.getWidth();
        int height = comboBox.getHeight();
        Insets insets = getInsets();
        int buttonWidth = -1;
        if (arrowButton != null) buttonWidth = arrowButton.getWidth();
        if (comboBox.getComponentOrientation().isLeftToRight())
            return new Rectangle(insets.left, 0, width - (insets.left + insets.right + buttonWidth), height);
        return new Rectangle(insets.left + buttonWidth, 0, width - (insets.left + insets.right + buttonWidth), height);
    }

    /* no-op action */
    static class DumbAction extends AbstractAction {
        /**
         * Does nothing, so a key bound to one of the replaced names is swallowed without changing
         * the selection.
         */
        public void actionPerformed(ActionEvent e) {
        }
    }
    
    public class HistoryInputBoxLayoutManager extends MetalComboBoxUI.MetalComboBoxLayoutManager {
        public HistoryInputBoxLayoutManager() { super(); }
        
        public void layoutContainer(Container parent) {
            JComboBox cb = (JComboBox)parent;
            int width = cb.getWidth(); int height = cb.getHeight();
            Insets insets = getInsets(); 
            
            if (arrowButton != null) {
                Dimension d = arrowButton.getPreferredSize();
                // The arrow takes its preferred width and the height inside the top and bottom
                // insets; a 120 by 24 box with insets of 2 and a 16 pixel arrow puts it at 102, 2,
                // 16, 20 left to right.
                if (cb.getComponentOrientation().isLeftToRight())
                    arrowButton.setBounds(width-(insets.right+d.width), insets.top, d.width, height-(insets.top + insets.bottom));
                else
                    arrowButton.setBounds(insets.left, insets.top, d.width, height-(insets.top+insets.bottom));
            }
            
            if (editor != null) {
                // Runs after the arrow is placed, because this rectangle is computed from the
                // arrow's width.
                Rectangle cvb = rectangleForCurrentValue();
                editor.setBounds(cvb);
            }
        }
    }
    
    public class MetalHistoryInputBoxIcon extends MetalComboBoxIcon {
        Color tricolor = new Color(20,10,172);
        public MetalHistoryInputBoxIcon() { }
        
        public void paintIcon( Component c, Graphics g, int xOffset, int yOffset ) {
            // Five rows, each one pixel shorter at both ends, form a downward triangle; for width
            // 10 they span 0 to 9, 1 to 8, 2 to 7, 3 to 6 and 4 to 5.
            int iconWidth = getIconWidth();
            
            g.translate( xOffset, yOffset );
            
            // A disabled box draws the triangle in the Metal shadow color instead of the fixed
            // blue.
            g.setColor( c.isEnabled() ? tricolor :
                MetalLookAndFeel.getControlShadow() );
            g.drawLine( 0, 0, iconWidth - 1, 0 );
            g.drawLine( 1, 1, 1 + (iconWidth - 3), 1 );
            g.drawLine( 2, 2, 2 + (iconWidth - 5), 2 );
            g.drawLine( 3, 3, 3 + (iconWidth - 7), 3 );
            g.drawLine( 4, 4, 4 + (iconWidth - 9), 4 );
            
            // Undoing the translation restores the Graphics origin for whatever paints next.
            g.translate( -xOffset, -yOffset );
        }
    }
}
