/*
 * Prints a VBChartPanel through the platform's default printer job, passing the panel itself as
 * the Printable. Any exception from printing is shown in an error dialog placed over the chart.
 */
package NCTR.app.ekb.swingwebentry3_1;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

 class PrintAction extends AbstractAction { 

    private final VBChartPanel chart;
    public PrintAction(VBChartPanel ch, String s) 
    { 
       super(s);
       chart = ch;
    }

    public void actionPerformed(ActionEvent e) 
    {           
       PrinterJob printJob = PrinterJob.getPrinterJob(); 
       printJob.setPrintable(chart); 

       try 
       { 
          printJob.print(); 
       } 
       catch(Exception ex) 
       {
          JOptionPane.showMessageDialog(chart, ex.getMessage(), "Printing Error", JOptionPane.ERROR_MESSAGE);
       } 
    }
   }
