/*
 * Holds one configuration entry: name, default, description, warning, type code, and inclusive min
 * and max. cBaseConfig reads these when it creates or repairs a group.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.logger.fLogger;

public class cConfigEntry
{

    private String myName;
    private String myDefault;
    private String myDesc;
    private String myWarn;
    /**
     * Codes 1 and 2 are range-checked as int and long here and in cBaseConfig.validate; other
     * codes get no check.
     */
    private int    myType;
    private long myMin;
    private long myMax;
    private boolean myAdvanced;

    public cConfigEntry(String name, String val, String desc, String warn , int type, long min, long max)
    {
        myName = name;
        myDefault = val;
        myDesc = desc;
        myWarn = warn;
        myType = type;
        myMin = min;
        myMax = max;
        
        // An out-of-range default is only logged and the entry is still built, but a default that
        // does not parse throws NumberFormatException to the caller.
        if(myType == 1){
            int val2 = Integer.parseInt(myDefault);
            
            if(myMin > val2 || val2 > myMax){
                fLogger.log.report(fLogger.sFailure,"cConfigEntry."+name+" default "+myDefault+" does not fall within required range : "+min+" to "+max);
            }
         }
         
         if(myType == 2)
         {
             long val2 = Long.parseLong(myDefault);
            
            if(myMin > val2 || val2 > myMax){
                fLogger.log.report(fLogger.sFailure,"cConfigEntry."+name+" default "+myDefault+" does not fall within required range : "+min+" to "+max);
            }
         }   
    }
    
    /**
     * As above, with a flag the newer configuration groups pass along with each entry.
     */
    public cConfigEntry(String name, String val, String desc, String warn , int type, long min, long max, boolean advanced)
    {
        this(name, val, desc, warn, type, min, max);
        // The seven-argument constructor leaves this false; cBaseConfig copies it onto the stored
        // item after each check.
        myAdvanced = advanced;
    }

    public String getName()
    {
        return myName;    
    }

    public String getDescription()
    {
        return myDesc;    
    }
    
    public String getWarning()
    {
        return myWarn;    
    }
    
    public int getType()
    {
        return myType;
    }
    
    public long getMin()
    {
        return myMin;
    }
    
    public long getMax()
    {
        return myMax;
    }

    public String defaultValue()
    {
        return myDefault;    
    }

    public boolean isAdvanced()
    {
        return myAdvanced;
    }
    
}
