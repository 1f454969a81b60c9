package com.zalvavio.nirvana.server.plugins;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

public class nURLRewriteParser
{
    private final Pattern[] myPatterns;
    private final String[] myReplacements;

    /**
     * Links starting with '/' in href, src and resURL== get the mount put in front: with mount
     * "app", href="/a.css" becomes href="/app/a.css". Script tags are covered by the src patterns,
     * so no pattern matches a link another one has already rewritten.
     * The mount goes into the replacement text unescaped. A '$' or '\' in it would be read by
     * replaceAll as a group reference or escape.
     */
    public static nURLRewriteParser createParser(String mount)
    {
        Hashtable tmpH = new Hashtable();
        tmpH.put("(href='/)([^<]*)'", "$1" + mount + "/$2'");
        tmpH.put("(href=\"/)([^<]*)\"", "$1" + mount + "/$2\"");
        tmpH.put("(resURL=='/)([^<]*)'", "$1" + mount + "/$2\'");
        tmpH.put("(resURL==\"/)([^<]*)\"", "$1" + mount + "/$2\"");
        tmpH.put("(src='/)([^<]*)\'", "$1" + mount + "/$2\'");
        tmpH.put("(src=\"/)([^<]*)\"", "$1" + mount + "/$2\"");
        return new nURLRewriteParser(tmpH);
    }

    /**
     * Keys are regular expressions and values are their replacements, kept in parallel arrays.
     * Hashtable order decides the order they are applied in.
     */
    public nURLRewriteParser(Hashtable<String, String> config)
    {
        myPatterns = new Pattern[config.size()];
        myReplacements = new String[config.size()];
        int cnt = 0;
        for (Map.Entry tmpR : config.entrySet())
        {
            myPatterns[cnt] = Pattern.compile((String)tmpR.getKey());
            myReplacements[cnt] = ((String)tmpR.getValue());
            cnt++;
        }
    }

    /**
     * Each pattern runs on the output of the previous one, so an earlier rewrite can be matched
     * again by a later pattern.
     */
    public String transform(String original)
    {
        String tmpResult = original;
        for (int i = 0; i < myPatterns.length; i++)
        {
            tmpResult = myPatterns[i].matcher(tmpResult).replaceAll(myReplacements[i]);
        }
        return tmpResult;
    }

}
