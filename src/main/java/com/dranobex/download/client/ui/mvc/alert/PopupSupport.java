/*
 * Static helpers that build modal, always-on-top JOptionPane dialogs with custom JButton options
 * or a dropdown, show them and return the choice. getJDialog makes the window's close box do
 * nothing, so a dialog ends only when a value change on the pane hides it. After the dialog is
 * disposed, its window listener strips the pane's property listeners and children.
 */
package com.dranobex.download.client.ui.mvc.alert;

import com.dranobex.download.client.ui.style.PdcStyle;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class PopupSupport
{
    private PopupSupport()
    {
        // Avoid instantiation
    }

    public static JOptionPane getJOptionPane
    (
        String message,
        int optionType,
        int messageType,
        Icon icon,
        JButton[] options,
        JButton initialValue )
    {
        JOptionPane pane = new JOptionPane( message, messageType, optionType, icon, options, initialValue );
        pane.selectInitialValue();
        return pane;
    }

    public static void setDefaultValueChangeListener( JDialog dialog, JOptionPane pane )
    {
        // Hiding the dialog on a value change releases the modal setVisible(true) blocking in the
        // caller.
        pane.addPropertyChangeListener( event -> {
            String prop = event.getPropertyName();
            if( dialog.isVisible() && event.getSource() == pane && prop.equals( "value" ) )
            {
                dialog.setVisible( false );
            }
        } );
    }

    public static JDialog getJDialog( Frame parentComponent, JOptionPane pane, String title )
    {
        JDialog dialog = pane.createDialog( parentComponent, title );
        dialog.setModal(true);
        dialog.setAlwaysOnTop(true);
        // The pane itself becomes the content pane; the window handlers below cast getContentPane
        // back to JOptionPane and depend on this.
        dialog.setContentPane(pane);
        dialog.setMinimumSize(PdcStyle.POPUP_MIN_DIMENSION);
        // With the empty windowClosing handler, the close box does nothing.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent we )
            {
                // Closing through the window's close button is ignored
            }

            @Override
            public void windowClosed( WindowEvent e )
            {
                JDialog dialog = (JDialog) e.getComponent();
                JOptionPane pane = (JOptionPane) dialog.getContentPane();
                // getPropertyChangeListeners returns an array, so removing listeners inside the
                // loop does not disturb the iteration.
                for( PropertyChangeListener propertyChangeListener : pane.getPropertyChangeListeners() )
                {
                    pane.removePropertyChangeListener(propertyChangeListener);
                }
                dialog.getContentPane().removeAll();
            }

            @Override
            public void windowOpened( WindowEvent e )
            {
                JDialog dialog = (JDialog) e.getComponent();
                JOptionPane pane = (JOptionPane) dialog.getContentPane();
                // Focus is requested again once the window is shown, as the request made while
                // building the pane may not take before then.
                pane.selectInitialValue();
            }
        } );
        // pack sizes the dialog to its preferred size, no smaller than the minimum set above.
        dialog.pack();

        return dialog;
    }

    public static JButton showOptionDialog
    (
        String message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        JButton[] options,
        JButton initialValue )
    {
        JOptionPane pane = getJOptionPane( message, optionType, messageType, icon, options, initialValue );
        JDialog dialog = getJDialog( null, pane, title );

        setDefaultValueChangeListener( dialog, pane );

        // Blocks here because the dialog is modal; dispose then fires windowClosed, but the pane's
        // value stays readable.
        dialog.setVisible(true);
        dialog.dispose();

        // Since the options are JButtons, the value is the button that was pressed.
        return ( JButton ) pane.getValue();
    }

    public static Object showDropdownDialog
    (
        Frame parentComponent,
        String message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        Object[] selectionValues,
        Object initialSelectionValue )
    {
        // Null options and initial value let the pane build its own buttons from optionType.
        JOptionPane pane = new JOptionPane( message, messageType, optionType, icon, null, null );
        pane.setWantsInput( true );
        pane.setSelectionValues( selectionValues );
        pane.setInitialSelectionValue( initialSelectionValue );

        JDialog dialog = getJDialog( parentComponent, pane, title );
        dialog.setVisible(true);
        dialog.dispose();

        Object selectedValue = pane.getInputValue();

        // UNINITIALIZED_VALUE means no selection was committed, and it is reported as null.
        return ( selectedValue == JOptionPane.UNINITIALIZED_VALUE ) ? null : selectedValue;
    }
}
