/*
 * Sets up a configuration group from the entries a subclass supplies, creating the group in
 * fConfigManager if needed, repairing stored keys, and then applying the values. The constructor
 * calls the three abstract hooks in a fixed order: setInitialDefaults, then getEntries, and
 * finally configure. Between those steps, configureKeys brings the stored keys into line with the
 * entries, using validate for the numeric range checks. The group is written back through
 * updateGroup only when a key was added or replaced. fConfigException during construction is
 * logged as a warning, not thrown.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.logger.fLogger;

public abstract class cBaseConfig implements fConfigurationListener
{

    public cBaseConfig(String groupName , String groupDescription, boolean isDynamic, boolean persisted )
    {
        // Runs inside the superclass constructor, before subclass field initializers and the
        // subclass constructor body, so an implementation cannot rely on those fields.
        setInitialDefaults();
        
        cConfigEntry[] mine = getEntries();

        try
        {
            fConfigObject myObj = null;
            
            try
            {
             // A throw here is treated the same as a missing group: myObj stays null and the group
             // is created below.
             myObj = fConfigManager.getGroup(groupName);
             
            }catch (Exception e)
            {
                //Config group not  present
            }
            
            if(myObj == null)
            {
                fConfigManager.createGroup(groupName , groupDescription, isDynamic, persisted); //create new group
                
                for (int i=0;i<mine.length;i++)
                {
                    fConfigManager.addGroupConfig( groupName, mine[i].getName(), mine[i].defaultValue(), mine[i].getDescription(), mine[i].getWarning(),mine[i].getType(),mine[i].getMin(),mine[i].getMax());
                }
                
                // Fetched again so configureKeys and configure see the group holding the keys just
                // added.
                myObj = fConfigManager.getGroup(groupName);        

            }
            
            //verify all the config keys are updated
            configureKeys( groupName, myObj, mine);
            fConfigManager.addConfigListener( groupName , this );
                       
            // configure runs last, after configureKeys, so the values it reads have already been
            // checked against each entry's range and reset where they failed.
            configure(myObj);
        }
        catch (fConfigException e)
        {
            fLogger.log.report(fLogger.sWarning, e);
        }
    }

    /**
     * A missing key is added with its default. A stored key is removed and added again when its
     * min or max differs from the entry or its value fails validate. A failure on one key is
     * logged and the loop goes on to the next.
     */
    private static void configureKeys(String groupName, fConfigObject myGroup, cConfigEntry[] entries)
    {
        boolean changed = false;
        
        for (int i=0;i<entries.length;i++)
        {
            String key = entries[i].getName();
            try
            {
                fConfigObjectItem param = myGroup.find(key);
                
                if(param != null) { //present in configuration group

                    boolean valid;
                    try
                    {
                        valid = validate(entries[i],param.getValue());
                    }
                    catch (NumberFormatException nfe)
                    {
                        // A value that does not parse counts as out of range, so the key is reset
                        // to the default instead of the check aborting.
                        valid = false;
                    }
                    
                    // Example: stored value 50 with stored max 100, against an entry max of 200,
                    // is valid. The key is re-added keeping 50, but with the entry's new bounds
                    // and texts.
                    if (param.getMax() != entries[i].getMax() || param.getMin() != entries[i].getMin() || !valid)
                    {
                       fLogger.println(fLogger.sWarning, "Startup: Configuration entry "+key+" is invalid and will be updated." );
                       myGroup.removeKey(key);
                       changed = true;
                       
                       if(!valid){
                           fLogger.println(fLogger.sWarning, "Startup: Config item "+key+" value "+ param.getValue() +" is outside the allowed range. "
                                   + "The entry will be reset to the default value: "+entries[i].defaultValue());
                     fConfigManager.addGroupConfig(groupName, entries[i].getName(), entries[i].defaultValue(), entries[i].getDescription(), entries[i].getWarning(), entries[i].getType(), entries[i].getMin(), entries[i].getMax() );
                       }else{
                           fConfigManager.addGroupConfig(groupName, entries[i].getName(), param.getValue(), entries[i].getDescription(), entries[i].getWarning(), entries[i].getType(), entries[i].getMin(), entries[i].getMax() ); 
                       }
                    }
                }else{ //not present in group
                    changed = true;
                    fLogger.println(fLogger.sLog, "Startup: New configuration entry found "+entries[i].getName()+" in group "+groupName+", setting default value : "+entries[i].defaultValue());
                    fConfigManager.addGroupConfig(groupName, entries[i].getName(), entries[i].defaultValue(), entries[i].getDescription(), entries[i].getWarning(), entries[i].getType(), entries[i].getMin(), entries[i].getMax() );
                }
                // The advanced mark is not read back from the file but always taken from the entry.
                myGroup.find(key).setAdvanced(entries[i].isAdvanced());
            }catch (Exception ee)
            {
                fLogger.println(fLogger.sWarning, "Startup: Configuration entry "+key+" in group "+groupName+" could not be checked: "+ee);
            }
        }
        
        // The group is written back only when a key was added or replaced; a failing update is
        // dropped without any log.
        if (changed)
        {
            try
            {
                fConfigManager.updateGroup(groupName);
            }
            catch (fConfigException e)
            {
            }
        }
    }

    /**
     * Only type 1 (int) and type 2 (long) are range-checked; any other type always passes. An
     * unparsable value throws, and configureKeys then resets that key to the default. For example, "0"
     * against min 1 returns false.
     */
    private static boolean validate(cConfigEntry mine, String value)
    {
        if(mine.getType() == 1){
           // Integer.parseInt throws for values beyond the int range, such as "3000000000". Such a
           // value is then treated as invalid even when the long max would allow it.
           int val = Integer.parseInt(value);
           
           if(mine.getMin() > val || val > mine.getMax()){
               fLogger.log.report(fLogger.sFailure,"The value of config item ''"+mine.getName()+"'' - "+value+" does not fall within required range : "+mine.getMin()+" to "+mine.getMax());
               return false;
           }
        }
        
        if(mine.getType() == 2)
        {
            long val = Long.parseLong(value);
            
            if(mine.getMin() > val || val > mine.getMax()){
                fLogger.log.report(fLogger.sFailure,"The value of config item ''"+mine.getName()+"'' - "+value+" does not fall within required range : "+mine.getMin()+" to "+mine.getMax());
                return false;
            }
         }

        return true;
    }

    /**
     * The constructor calls these hooks in this order, ending with configure on the checked group.
     */
    public abstract void setInitialDefaults();
    public abstract cConfigEntry[] getEntries();
    public abstract void configure( fConfigObject item );

}
