package com.jaltenix.httpsagent.utils;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks secure values found in lines of text.
 * 
 */
public class SecureTextMasker
{
    private static final String MASK = "*****";
    
    private static final List<String> COMMON_SECURE_VALUES = Arrays.asList("apps", "operation", "plugin", "mule", "weblogic", "jaltenix", "tomcat", "jboss", "1", "2", "/");
    
    private final List<Pattern> mPatterns;

    /**
     * Creates a masker for the encrypted values of the given context.
     * 
     * @param pContext
     *            The context holding the secure values.
     * 
     */
    public SecureTextMasker(WorkflowExecutionContext pContext)
    {
        this(findSecureValues(pContext));
    }

    /**
     * Creates a masker for the given secure values.
     * 
     * @param pSecureValues
     *            The values to be masked.
     * 
     */
    public SecureTextMasker(List<String> pSecureValues)
    {
        List<Pattern> patterns = new ArrayList<>();

        for (String secretValue : pSecureValues)
        {
            if (FlexCommonUtils.isNotEmpty(secretValue))
            {
                List<String> parts = FlexCommonUtils.splitBySpace(secretValue);
                for (String secret : parts)
                {
                    // Generic terms like "apps" are not masked.
                    if (FlexCommonUtils.isNotEmpty(secret) && !COMMON_SECURE_VALUES.contains(secret))
                    {
                        boolean isShortWord = secret.length() < 5;
                        secret = Pattern.quote(secret);

                        if (isShortWord)
                        {
                            secret = "\\b" + secret + "\\b";
                        }
                        
                        patterns.add(Pattern.compile(secret));
                    }
                }
            }
        }

        mPatterns = patterns;
    }

    /**
     * Pass a single line and receive a line that often has secrets masked.
     * 
     * @param pLine
     *            The raw line of output.
     *            
     * @return The masked line. Short secrets are only masked as whole words, so a short secret inside a longer word does not get masked. For example in ghepassword12
     *         ghe won't get replaced.
     * 
     */
    public String mask(String pLine)
    {
        String line = pLine;

        try
        {
            if (FlexCommonUtils.isNotEmpty(line) && FlexCommonUtils.isNotEmpty(mPatterns))
            {
                for (Pattern pattern : mPatterns)
                {
                    Matcher matcher = pattern.matcher(line);
                    line = matcher.replaceAll(MASK);
                }
            }
        }
        catch (Exception e)
        {
            line = "?????";
        }

        return line;
    }

    /**
     * Finds secure values in the execution context that should be masked.
     * 
     * @param pContext
     *            The context holding the secure values.
     *            
     * @return A list of the secure values.
     * 
     */
    private static List<String> findSecureValues(WorkflowExecutionContext pContext)
    {
        List<String> secureValues = new ArrayList<>();
        Iterator<PropertyValue> propertiesIt = pContext.getProperties().getPropertyMap().values().iterator();
        populateSecurePropertyValues(propertiesIt, secureValues);
        Iterator<Map<String, PropertyValue>> it = pContext.getProperties().getInstancePropertyMap().values().iterator();
        while (it.hasNext())
        {
            Map<String, PropertyValue> map = it.next();
            populateSecurePropertyValues(map.values().iterator(), secureValues);
        }

        populateSecurePropertyValues(pContext.getInputMap().values().iterator(), secureValues);
        return secureValues;
    }

    /**
     * Given a property value iterator, this method adds the values of encrypted properties to the secureValues list.
     * 
     * @param pPropertyValueIterator
     *            The iterator to be used to populate the property values.
     * 
     * @param secureValues
     *            The list of secure values.
     */
    private static void populateSecurePropertyValues(Iterator<PropertyValue> pPropertyValueIterator, List<String> secureValues)
    {
        while (pPropertyValueIterator.hasNext())
        {
            PropertyValue p = pPropertyValueIterator.next();
            if (p.isIsEncrypted())
            {
                Object value = p.getValue();
                if (value != null)
                {
                    String strValue = String.valueOf(value);
                    if (!"apps".equals(strValue))
                    {
                        if (!secureValues.contains(strValue))
                        {
                            secureValues.add(strValue);
                        }
                    }
                }
            }
        }
    }
}
