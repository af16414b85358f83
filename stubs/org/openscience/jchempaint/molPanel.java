/*
 * STAND-IN for the molPanel structure viewer that IndivPanel uses, which no registry serves. Not its
 * maker's code: it draws the 2-D structure of a SMILES string with CDK (cdk-smiles, cdk-depict).
 */
package org.openscience.jchempaint;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class molPanel {

  private final String smiles;

  public molPanel(String smiles) {
    this.smiles = smiles;
  }

  /** The structure picture, or the reason there is none. */
  public JComponent chemPaintPanel() {
    try {
      return new JLabel(new ImageIcon(new DepictionGenerator().withSize(300, 300)
          .depict(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles)).toImg()));
    } catch (CDKException e) {
      return new JLabel(e.getMessage());
    }
  }
}
