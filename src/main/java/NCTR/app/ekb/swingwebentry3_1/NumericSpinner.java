/*
 * A horizontal panel shows an integer in a read-only text field beside Prev and Next buttons that
 * step it by one. Both buttons share one listener, which changes the value, holds it at or above
 * the minimum, shows it, and then passes a single reused ActionEvent whose source is the spinner
 * to every registered listener.
 */
package NCTR.app.ekb.swingwebentry3_1;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

class NumericSpinner extends JPanel {

   public NumericSpinner() {
      super();
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

      // the variable 'textField' is declared in the
      // instance variable section at the bottom of the file
      textField = new JTextField(5);
      add(textField);
      textField.setEditable(false);

      Box box = Box.createVerticalBox();
      JButton inc_button = new JButton("Next");
      JButton prevButton = new JButton("Prev");
      box.add(prevButton);
      box.add(inc_button);

      add(box);
      // The value starts at 1, while minValue stays 0 until setMin is called.
      currentValue = 1;
      textField.setText("1");
      actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);

      ActionListener listener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Any source other than the Next button counts as Prev and steps down.
            int delta = -1;
            if (e.getSource() == inc_button) {
               delta = 1;
            }
            currentValue += delta;

            // Only a lower bound is kept: with min 1 and value 1, Prev gives 0, which is reset to
            // 1, and listeners are still told.
            if (currentValue < minValue) {
               currentValue = minValue;
            }
            textField.setText(Integer.toString(currentValue));
            // Runs from the last listener added to the first, passing the same event object each
            // time.
            for (int i = listenersVec.size() - 1; i >= 0; i--) {
               ((ActionListener) listenersVec.elementAt(i)).actionPerformed(actionEvent);
            }
         }
      };

      inc_button.addActionListener(listener);
      prevButton.addActionListener(listener);
      listenersVec = new Vector(5);
   }

   public int getCurrent() {
      return currentValue;
   }

   /**
    * Sets the value with no minimum check and no listener call.
    */
   public void setCurrent(int value) {
      currentValue = value;
      textField.setText(Integer.toString(currentValue));
   }

   /**
    * The current value is not rechecked here; the bound applies from the next click.
    */
   public void setMin(int value) {
      minValue = value;
   }

   public void addActionListener(ActionListener l) {
      listenersVec.addElement(l);
   }

   /*------------------------Instance variables-------------------------------------*/

   private int currentValue;
   private int minValue;
   private JTextField textField;
   private Vector listenersVec;
   private ActionEvent actionEvent;
}
