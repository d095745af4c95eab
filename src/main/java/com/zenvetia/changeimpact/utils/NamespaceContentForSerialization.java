/*
 * Keeps a two-way mapping between prefixes and namespace URIs and invents ns1, ns2 and so on for
 * URIs it has not seen. addNamespace keeps prefixToUri and uriToPrefix in step. getPrefix either
 * picks from the prefixes already known for a URI or registers a generated one. The replaceCurly
 * methods use getPrefix to turn {uri}local names into prefix:local form.
 */
package com.zenvetia.changeimpact.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class NamespaceContentForSerialization implements NamespaceContext, Serializable
{
    private Map<String, String> prefixToUri = new HashMap<String, String>();
    private Map<String, Set<String>> uriToPrefix = new HashMap<String, Set<String>>();

    private int ns = 1;

    public void addNamespace(String prefix, String namespace)
    {
        // Rebinding a prefix replaces its URI here and takes the prefix out of the old URI's set in
        // uriToPrefix; a set left empty goes, so the old URI gets a new prefix when next asked.
        String oldNamespace = prefixToUri.put(prefix, namespace);
        if (oldNamespace != null && !oldNamespace.equals(namespace))
        {
            Set<String> oldPrefixes = uriToPrefix.get(oldNamespace);
            oldPrefixes.remove(prefix);
            if (oldPrefixes.isEmpty()) uriToPrefix.remove(oldNamespace);
        }
        addPrefix(prefix, namespace);
    }

    /**
     * An unknown prefix yields XMLConstants.NULL_NS_URI rather than null.
     */
    public String getNamespaceURI(String prefix)
    {
        String uri = prefixToUri.get(prefix);
        if (uri != null) return uri;
        return XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String namespaceURI)
    {
        if (namespaceURI == null)
        {
            return null;
        }

        // When a URI has several prefixes, the longest wins. Among equally long ones, the first in
        // HashSet iteration order is kept, because only a strictly longer prefix replaces the
        // current choice.
        Set<String> prefixes = uriToPrefix.get(namespaceURI);
        if (prefixes != null)
        {
            Iterator<String> it = prefixes.iterator();
            String ret = null;
            while (it.hasNext())
            {
                String p = it.next();
                if (ret != null)
                {
                    if (p.length() > ret.length()) ret = p;
                }
                else ret = p;
            }
            return ret;
        }

        // An unseen URI is registered immediately, so later calls return the same generated
        // prefix.
        String pfx = nextPrefix(namespaceURI);

        addNamespace(pfx, namespaceURI);

        return pfx;
    }

    private String nextPrefix(String namespaceURI)
    {
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) return XMLConstants.XML_NS_PREFIX;

        // A number whose prefix was already added explicitly is skipped.
        while (prefixToUri.containsKey("ns" + ns)) ns++;
        // The counter advances after each use, so a generated prefix is never handed out twice.
        // For example, with ns1 bound by hand and the counter at 1, the loop moves to 2, returns
        // ns2 and leaves the counter at 3.
        return "ns" + (ns++);
    }

    public Iterator<String> getPrefixes(String namespaceURI)
    {
        Set<String> ret = new HashSet<>();

        Set<String> prefixes = uriToPrefix.get(namespaceURI);
        if (prefixes != null) ret.addAll(prefixes);

        // Copies the set, so removing through the returned iterator does not change the mapping.
        return ret.iterator();
    }

    /**
     * Returns a new map, so changes to it do not affect this context.
     */
    public Map<String, String> getAll()
    {
        Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, String> ns : prefixToUri.entrySet())
        {
            ret.put(ns.getKey(), ns.getValue());
        }

        return ret;
    }

    private void addPrefix(String prefix, String namespace)
    {
        Set<String> prefixes = uriToPrefix.get(namespace);
        if (prefixes == null)
        {
            prefixes = new HashSet<>();
            uriToPrefix.put(namespace, prefixes);
        }
        prefixes.add(prefix);
    }

    /**
     * Translates a string like {namespace}localName to prefix:localName, reusing a known prefix for the namespace
     * or assigning a new one.
     */
    public String replaceCurlyWithPrefix(String name)
    {
        if (name == null) return null;
        int n = name.indexOf('}');
        if (n < 0) return name;     // no namespace part

        // Assumes the name starts with '{': the namespace runs from index 1 up to the closing
        // brace. For example, {urn:x}Order with no known prefix becomes ns1:Order.
        String ns = name.substring(1, n);
        String val = name.substring(n + 1);

        String prefix = getPrefix(ns);
        if (prefix == null)
        {
            throw new RuntimeException("Can't find prefix for namespace " + ns + "; known: " + uriToPrefix);
        }
        // An empty prefix stands for the default namespace, so only the local name is returned.
        if (prefix.isEmpty()) return val;

        return prefix + ":" + val;
    }

    /**
     * Same as replaceCurlyWithPrefix, applied to each whitespace-separated token of the string.
     */
    public String replaceCurliesWithPrefix(String mts)
    {
        if (mts == null) return null;

        // Tokens without a closing brace pass through unchanged, and runs of whitespace are
        // rejoined as single spaces.
        String[] tps = mts.split("\\s+");
        for (int i = 0; i < tps.length; i++)
        {
            tps[i] = replaceCurlyWithPrefix(tps[i]);
        }
        return String.join(" ", tps);
    }

}
