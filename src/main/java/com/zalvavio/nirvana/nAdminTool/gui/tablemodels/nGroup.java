package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;

import java.util.Enumeration;
import java.util.LinkedList;

/**
	 * Represents a configuration group and its entries
	 * 
	 *
	 */
	public class nGroup implements Comparable{

		protected final nConfigGroup myGroup;
		private final boolean myAcceptAdvanced;
		/**
		 * Holds nConfigPair wrappers only for entries whose advanced flag matches
		 * myAcceptAdvanced.
		 */
		private final LinkedList<Object> myItems = new LinkedList<Object>();
		
		/**
		 * Public Constructor for generating a nGroup object
		 * 
		 * @param aGroup
		 *            Group to use as a base object
		 * @param acceptAdvanced
		 *            Flag to populate the inner list with advanced entries, otherwise non-advanced
		 */
		public nGroup(nConfigGroup aGroup, boolean acceptAdvanced) {
			myGroup = aGroup;
			myAcceptAdvanced = acceptAdvanced;
			
			Enumeration myEnum = aGroup.getItems();
			while (myEnum.hasMoreElements()) {
				nConfigEntry entry = (nConfigEntry) myEnum.nextElement();
				// An entry is kept only when its advanced flag equals acceptAdvanced. Two
				// instances over the same group, one per flag, therefore split its entries into
				// disjoint lists.
				if (entry.isAdvanced() && myAcceptAdvanced) {
					myItems.add(new nConfigPair(entry));
				} else {
					if (!entry.isAdvanced() && !myAcceptAdvanced) {
						myItems.add(new nConfigPair(entry));
					}
				}
			}
		}
		
		/**
		 * Returns the number of elements in the list
		 * 
		 * @return Integer showing the number of elements in the list
		 */
		public int getSize(){
			return myItems.size();
		}
		
		/**
		 * Returns the array of elements in the list
		 * 
		 * @return array of the elements in the list
		 */
		public Object[] getItems(){
			// This returns a new array, so changing the array does not change the list.
			return myItems.toArray();
		}
		
		/**
		 * Returns description of the node. Proxies for the internal group
		 * 
		 * @return String denoting the the Description of the Group
		 */
		public String getDescription() {
			return myGroup.getDescription();
		}

		/**
		 * Method used for displaying the group name
		 * 
		 * @see java.lang.Object#toString()
		 * @return String denoting the name of the Group
		 */
		public String toString() {
			return myGroup.getName();
		}
		
		/**
		 * Compares the group name with the argument's toString, so two nGroup objects order by
		 * name. A null argument throws NullPointerException.
		 */
		public int compareTo(Object arg0) {
			String str = arg0.toString();
			return myGroup.getName().compareTo(str);
		}
	}
