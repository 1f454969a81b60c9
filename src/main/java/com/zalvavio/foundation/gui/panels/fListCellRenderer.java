package com.zalvavio.foundation.gui.panels;

import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.awt.Component;
import java.util.Queue;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders scheduler triggers and tasks in a JList as one label holding the name and parameters.
 * Any other value is shown through its toString(), so a null value fails with a
 * NullPointerException.
 */
public class fListCellRenderer extends DefaultListCellRenderer
{
    public fListCellRenderer()
    {
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        if (value instanceof fMetaTrigger)
        {
            fMetaTrigger myTrigger = (fMetaTrigger)value;
            StringBuilder myBuffer = new StringBuilder();
            myBuffer.append(myTrigger.getName());

            // Queue layout used here: the first element is dropped, the second becomes the ".x"
            // suffix, and the rest are listed in parentheses.
            Queue<String> myArguments = myTrigger.getParameters("");

            //This block trashes the method..
            myArguments.poll();
            //If there are no parameters it just returns the name of the function otherwise
            //it appends .parameternameas in project.formrule.whatever

            if (myArguments.size()!=0)
                myBuffer.append(".").append(myArguments.poll());

            //And this block just formats it..
            if (myArguments.size()!=0)
            {
                // Trigger arguments are joined with no separator, so [m, act, a, b] gives
                // "Name.act( ab) ". With no arguments the parentheses are left out.
                myBuffer.append("( ");
                while(myArguments.size()!=0)
                {
                    myBuffer.append(myArguments.poll());
                }
                myBuffer.append(") ");
            }

            // The label comes from the base renderer, so isSelected and cellHasFocus set
            // how it looks.
            JLabel myLabel = (JLabel)super.getListCellRendererComponent(list, myBuffer.toString(), index, isSelected, cellHasFocus);
            return myLabel;
        }
        if (value instanceof fMetaTask)
        {
            fMetaTask myTrigger = (fMetaTask)value;
            StringBuilder myBuffer = new StringBuilder();
            myBuffer.append(myTrigger.getName());

            Queue<String> myArguments = myTrigger.getParameters("");

            //This block trashes the method..
            myArguments.poll();
            //If there are no parameters it just returns the name of the function otherwise
            //it appends .parameternameas in project.formrule.whatever

            if (myArguments.size()!=0)
                myBuffer.append(".").append(myArguments.poll());

            //And this block just formats it..

            myBuffer.append("( ");
            // Task arguments are quoted and comma-separated, so [m, act, a, b] gives Name.act(
            // "a","b") . The parentheses are always added, so [m] gives "Name( ) ".
            while(myArguments.size()!=0)
            {
                myBuffer.append("\"").append(myArguments.poll()).append("\"");
                if (myArguments.size()!=0)
                    myBuffer.append(",");
            }
            myBuffer.append(") ");


            return (JLabel)super.getListCellRendererComponent(list, myBuffer.toString(), index, isSelected, cellHasFocus);
        }
        return (JLabel)super.getListCellRendererComponent(list, value.toString(), index, isSelected, cellHasFocus);
    }
}
