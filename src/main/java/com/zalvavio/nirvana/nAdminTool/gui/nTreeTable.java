/*
 * Configuration tree-table with a transparent background tinted from the gradient panel's top
 * colour, which gives each row its own tooltip. getToolTipText turns the mouse position into a
 * row, and getTipforRow looks up that row's node through the model adapter and picks the text by
 * node type.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.configuration.gui.fTreeTable;
import com.zalvavio.foundation.configuration.gui.fTreeTableModel;
import com.zalvavio.foundation.configuration.gui.fTreeTableModelAdapter;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nConfigModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nConfigPair;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nGroup;

import java.awt.event.MouseEvent;

public class nTreeTable extends fTreeTable {
   public nTreeTable(fTreeTableModel model) {
      super(model);
      this.setOpaque(false);
      this.setBackground(GradientPanel.topColour);
   }

   /**
    * Swing asks for this on hover, and a null result means no tooltip is shown.
    */
   public String getToolTipText(MouseEvent event) {
      String tip = null;
      int row = this.rowAtPoint(event.getPoint());
      tip = this.getTipforRow(row);
      return tip;
   }

   /**
    * Only the two section heading strings and group or config pair nodes produce text; any other
    * node, including the model root, yields null.
    */
   private String getTipforRow(int row) {
      // The table's model must be an fTreeTableModelAdapter, or this cast fails.
      fTreeTableModelAdapter model = (fTreeTableModelAdapter)this.getModel();
      Object o = model.nodeForRow(row);
      if(o instanceof String) {
         String string = (String)o;
         if(string.equals("Basic Configuration")) {
            return "Basic configuration options";
         }

         if(string.equals("Advanced Configuration")) {
            return "Advanced configuration options";
         }
      }

      if(o instanceof nGroup) {
         nGroup group = (nGroup)o;
         return group.getDescription();
      } else if(o instanceof nConfigPair) {
         nConfigPair pair = (nConfigPair)o;
         return pair.getDescription();
      } else if(o instanceof nConfigModel.nConfigModelRoot) {
         return null;
      } else {
         return null;
      }
   }
}
