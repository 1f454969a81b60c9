/*
 * Swing tree cell renderer that turns each admin tree node into a label with text, icon, tooltip
 * and enabled state. getTreeCellRendererComponent unwraps link nodes to the realm they point at,
 * then branches on the node's user object type to pick an icon pair, label text and tooltip. It
 * ends by choosing the open or closed icon from the expansion flag and storing the selection and
 * focus flags, which paint then reads to fill the row background. Drawing a realm row can also
 * remove stale link or session-less realm nodes from the tree.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nLinkNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nNodeUtilities;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nScheduler;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * One label instance is returned for every row, so the fields only hold what the most recent
 * render call set.
 */
class nTreeRenderer extends JLabel implements TreeCellRenderer {
   /**
    * Both icons are reassigned on every call, and each type branch sets them as a pair so the
    * expanded flag can pick either one.
    */
   private Icon closedIcon;
   private Icon openIcon;
   /**
    * Copied at the end of each render call and read by paint to choose the background.
    */
   private boolean isSelected = false;
   private boolean isFocus = false;

   public nTreeRenderer() {
      this.setHorizontalAlignment(LEFT);
   }

   /**
    * The value must be an nTreeNode whose user object is an nNode; anything else fails with a
    * ClassCastException on the casts below.
    */
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // The label is shared across rows, so a disabled state or tooltip left by the previous row
      // must be cleared first.
      this.setEnabled(true);
      this.setToolTipText(null);
      // Folder icons are the default, kept by any node that no branch assigns icons to, such as a
      // closed data group.
      this.openIcon = fIconLoader.loadSmallImageIcon("folder_open.png");
      this.closedIcon = fIconLoader.loadSmallImageIcon("folder_closed.png");
      nTreeNode nNode = (nTreeNode)value;
      nNode nodeUserObject = (nNode)nNode.getUserObject();
      // A link is drawn through the realm it points to, while isLInk keeps track of it so the
      // realm branch can still show the link's own name and check it.
      boolean isLInk = false;
      if((Object)nodeUserObject instanceof nLinkNode) {
         isLInk = true;
         nodeUserObject = ((nLinkNode)(Object)nodeUserObject).getRealmNode();
      }

      this.setText(nodeUserObject.getName() + " ");
      boolean showTooltip = true;
      if(nodeUserObject instanceof nDataGroupsContainer) {
         nDataGroupsContainer dc = (nDataGroupsContainer)nodeUserObject;
         this.setText(dc.getName() + " ");
         // Data group containers get the clustered icon whenever their realm belongs to a cluster.
         if(dc.getRealmNode().getCluster() != null) {
            this.openIcon = fIconLoader.loadSmallImageIcon("datagroups_clustered.png");
            this.closedIcon = fIconLoader.loadSmallImageIcon("datagroups_clustered.png");
         } else {
            this.openIcon = fIconLoader.loadSmallImageIcon("datagroups.png");
            this.closedIcon = fIconLoader.loadSmallImageIcon("datagroups.png");
         }

         // Group and stream counts are only read while the realm is connected; otherwise no
         // tooltip is set.
         if(dc.getRealmNode().isConnected()) {
            this.setToolTipText("Contains " + dc.getGroupCount() + " groups, " + dc.getStreamCount() + " streams");
         }
      } else if(nodeUserObject instanceof nDataGroupNode) {
         // Any exception while reading the data group keeps the default text and folder icons and
         // leaves no tooltip, as does a closed group.
         try {
            nDataGroupNode nLeaf = (nDataGroupNode)nodeUserObject;
            if(!nLeaf.getDataGroup().isClosed()) {
               this.setText(nLeaf.getName() + " ");
               if(nLeaf.getRealmNode().getCluster() != null) {
                  this.openIcon = fIconLoader.loadSmallImageIcon("datagroup_clustered.png");
                  this.closedIcon = fIconLoader.loadSmallImageIcon("datagroup_clustered.png");
               } else {
                  this.openIcon = fIconLoader.loadSmallImageIcon("datagroup.png");
                  this.closedIcon = fIconLoader.loadSmallImageIcon("datagroup.png");
               }

               this.setToolTipText("Contains " + nLeaf.getDataGroup().getGroupCount() + " groups, " + nLeaf.getStreamCount() + " streams");
            }
         } catch (Exception ignored) {
            ;
         }
      } else if(nodeUserObject instanceof nLeafNode) {
         nLeafNode nLeaf1 = (nLeafNode)nodeUserObject;
         String image = "";
         // The icon comes from two tests: channel or queue, then cluster-wide or not, giving four
         // possible icons.
         if(nLeaf1.isChannel()) {
            if(nLeaf1.getAttributes().isClusterWide()) {
               this.openIcon = fIconLoader.loadSmallImageIcon("channel_clustered.png");
               this.closedIcon = fIconLoader.loadSmallImageIcon("channel_clustered.png");
            } else {
               this.openIcon = fIconLoader.loadSmallImageIcon("channel.png");
               this.closedIcon = fIconLoader.loadSmallImageIcon("channel.png");
            }
         } else if(nLeaf1.getAttributes().isClusterWide()) {
            this.openIcon = fIconLoader.loadSmallImageIcon("queue_clustered.png");
            this.closedIcon = fIconLoader.loadSmallImageIcon("queue_clustered.png");
         } else {
            this.openIcon = fIconLoader.loadSmallImageIcon("queue.png");
            this.closedIcon = fIconLoader.loadSmallImageIcon("queue.png");
         }

         // Walks up the parents to the nearest nRealmNode and greys the leaf out until that
         // realm's namespace is complete; with no realm ancestor the leaf stays enabled from the
         // reset above.
         boolean searchingForRealmNode = true;

         for(nNode p = nodeUserObject; searchingForRealmNode && p != null; p = p.getParent()) {
            if(p instanceof nRealmNode) {
               nRealmNode realmNode = (nRealmNode)p;
               this.setEnabled(realmNode.isNamespaceComplete());
               searchingForRealmNode = false;
            }
         }

         if(showTooltip) {
            this.setToolTipText("Used Space:" + nLeaf1.getUsedSpace() + " Free Space:" + nLeaf1.getPercentageFreeInStore());
         }
      } else if(nodeUserObject instanceof nRealmNode) {
         nRealmNode rootRealmNode = (nRealmNode)nodeUserObject;
         String image1 = "world.png";
         // Rows in a cluster branch keep world.png; otherwise an unauthorised realm shows
         // error.png, a clustered one realm_clustered.png, and an authorised, unclustered link
         // world_link.png, so such a link ends up with world_link.png.
         boolean isClusterBranch = nNode.isClusterBranch(nNode, nodeUserObject);
         if(!isClusterBranch) {
            if(rootRealmNode.isAuthorised()) {
               if(rootRealmNode.getCluster() == null) {
                  if(isLInk) {
                     image1 = "world_link.png";
                  }
               } else {
                  image1 = "realm_clustered.png";
               }
            } else {
               image1 = "error.png";
            }
         }

         // A link reads "linkName (realmName)"; a direct realm shows its alias, plus " - Filtered
         // (filter)" when the tree node is filtered, which needs the tree's model to be an
         // nFilteredTreeModel.
         StringBuilder sb = new StringBuilder();
         if(isLInk) {
            sb.append(((nLinkNode)nNode.getUserObject()).getName());
            sb.append(" (");
            sb.append(nodeUserObject.getName());
            sb.append(")");
         } else {
            sb.append(nodeUserObject.getAliasName());
            if(nNode.isFiltered()) {
               sb.append(" - Filtered (");
               sb.append(((nFilteredTreeModel)nNode.myTree.getModel()).getFilter(rootRealmNode));
               sb.append(")");
            }
         }

         this.setText(sb.toString() + " ");
         this.openIcon = fIconLoader.loadSmallImageIcon(image1);
         this.closedIcon = fIconLoader.loadSmallImageIcon(image1);
         if(isLInk) {
            // A link whose realm is no longer known to the parent realm's session is removed from the tree
            boolean linkInRealm = false;
            // The parent realm is looked up from the link node itself, so the check uses the
            // session of the realm that holds the link, not the target realm.
            nRealmNode myParent = nNodeUtilities.findParentRealmNode((nNode)nNode.getUserObject(), true, false);
            if(myParent != null) {
               try {
                  nRealm[] realms = myParent.getSession().getRealms();
                  nRealm[] realmList = realms;
                  int realmCount = realms.length;

                  // A match is by realm name against every realm the parent's session reports.
                  for(int index = 0; index < realmCount; ++index) {
                     nRealm extractedRealm = realmList[index];
                     if(extractedRealm.getName().equals(((nRealmNode)nodeUserObject).getRealm().getName())) {
                        linkInRealm = true;
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            if(!linkInRealm) {
               nNode.removeNode();
            }
         } else if(rootRealmNode.isConnected()) {
            this.setEnabled(rootRealmNode.isNamespaceComplete());
         } else {
            this.setEnabled(false);
            if(rootRealmNode.getSession() == null) {
               nNode.removeNode();
            }
         }

         // Unauthorised realms are always drawn enabled, overriding the connection checks above.
         if(!rootRealmNode.isAuthorised()) {
            this.setEnabled(true);
         }

         if(showTooltip) {
            if(rootRealmNode.isAuthorised()) {
               this.setToolTipText("Universal Messaging Realm");
            } else {
               this.setToolTipText("Universal Messaging Realm: Not Authorised on this Realm");
            }
         }
      } else if(nodeUserObject instanceof nSchedulerManager) {
         // Scheduler rows load their GIF icons through loadImageIcon rather than the small-icon
         // loader used elsewhere.
         nSchedulerManager manager = (nSchedulerManager)nodeUserObject;
         String imageName = "Clock.gif";
         this.openIcon = fIconLoader.loadImageIcon(imageName);
         this.closedIcon = fIconLoader.loadImageIcon(imageName);
         this.setText(manager.getName() + " ");
         this.setToolTipText("Contains " + manager.getSize() + " entries");
      } else if(nodeUserObject instanceof nScheduler) {
         nScheduler schedule = (nScheduler)nodeUserObject;
         String imageName1 = "Sheet.gif";
         this.openIcon = fIconLoader.loadImageIcon(imageName1);
         this.closedIcon = fIconLoader.loadImageIcon(imageName1);
         this.setText(schedule.getName() + " ");
         this.setToolTipText("Scheduler entry " + schedule.getName());
      } else if(nodeUserObject instanceof nEnterprise) {
         // Because this branch casts the nEnterprise to nContainer, it is a container, and testing
         // it before the general nContainer branch is what gives it its own icon.
         nContainer nCont = (nContainer)nodeUserObject;
         this.openIcon = fIconLoader.loadSmallImageIcon("server_components.png");
         this.closedIcon = fIconLoader.loadSmallImageIcon("server_components.png");
         this.setText(nCont.getName() + " ");
         this.setToolTipText("Contains " + nCont.getSize() + " nodes");
      } else if(nodeUserObject instanceof nClusterNode) {
         nContainer nCont1 = (nContainer)nodeUserObject;
         this.openIcon = fIconLoader.loadSmallImageIcon("cluster.png");
         this.closedIcon = fIconLoader.loadSmallImageIcon("cluster.png");
         this.setText(nCont1.getName() + " ");
         this.setToolTipText("Contains " + nCont1.getSize() + " nodes");
         // Cluster nodes are greyed out when the runtime clustering flag is off.
         this.setEnabled(nRuntime.sEnableClustering);
      } else if(nodeUserObject instanceof nContainer) {
         // Clusters, realms, zones and zone nodes use box icons and all other containers use
         // folders; only nClusters also follows the clustering flag.
         if(nodeUserObject instanceof nClusters) {
            this.setEnabled(nRuntime.sEnableClustering);
            this.openIcon = fIconLoader.loadSmallImageIcon("box_open.png");
            this.closedIcon = fIconLoader.loadSmallImageIcon("box_closed.png");
         } else if(!(nodeUserObject instanceof nRealms) && !(nodeUserObject instanceof nZones) && !(nodeUserObject instanceof nZoneNode)) {
            this.openIcon = fIconLoader.loadSmallImageIcon("folder_open.png");
            this.closedIcon = fIconLoader.loadSmallImageIcon("folder_closed.png");
         } else {
            this.openIcon = fIconLoader.loadSmallImageIcon("box_open.png");
            this.closedIcon = fIconLoader.loadSmallImageIcon("box_closed.png");
         }

         nContainer nCont2 = (nContainer)nodeUserObject;
         this.setText(nCont2.getName() + " ");
         this.setToolTipText("Contains " + nCont2.getSize() + " nodes");
      } else if(nodeUserObject instanceof nDurableNode) {
         nDurableNode nDur = (nDurableNode)nodeUserObject;
         this.openIcon = fIconLoader.loadSmallImageIcon("computer.png");
         this.closedIcon = fIconLoader.loadSmallImageIcon("computer.png");
         this.setText(nDur.getName() + " ");
         // The tooltip shows the durable's depth as its outstanding count.
         this.setToolTipText("Outstanding:" + nDur.getDepth());
      } else {
         this.openIcon = fIconLoader.loadSmallImageIcon("folder_open.png");
         this.closedIcon = fIconLoader.loadSmallImageIcon("folder_closed.png");
         this.setText(nodeUserObject.getName() + " ");
      }

      // The expanded flag decides which of the two prepared icons is shown.
      if(expanded) {
         this.setIcon(this.openIcon);
      } else {
         this.setIcon(this.closedIcon);
      }

      this.isSelected = selected;
      this.isFocus = hasFocus;
      return this;
   }

   /**
    * A selected, focused row gets a light blue fill and a selected, unfocused row a light grey
    * one, while unselected rows get no fill; the fill comes before super.paint so the icon and
    * text draw on top.
    */
   public void paint(Graphics g) {
      if(this.isSelected && this.isFocus) {
         g.setColor(new Color(90, 180, 237));
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

      if(this.isSelected && !this.isFocus) {
         g.setColor(Color.LIGHT_GRAY);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
      } else {
         g.setColor(Color.WHITE);
      }

      super.paint(g);
   }
}
