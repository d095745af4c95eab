/*
 * Holds prefix-to-URI bindings for namespace resolution, with an optional parent whose bindings
 * apply wherever this level has none. Two maps are kept in step: prefixToUri answers URI lookups
 * and uriToPrefix answers prefix lookups, and addNamespace and addPrefix update both together.
 * Lookups try the local maps first and walk up the parent chain on a miss, while the getAll
 * methods flatten the chain with local bindings winning.
 */
package com.zenvetia.changeimpact.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

public class CustomNamespaceContent implements NamespaceContext, Serializable {

	private CustomNamespaceContent parent;

	private Map<String, String> prefixToUri = new HashMap<String, String>();
	private Map<String, Set<String>> uriToPrefix = new HashMap<String, Set<String>>();

	public CustomNamespaceContent(String... namespaces) {
		// Arguments are read as prefix, URI pairs, e.g. ("xs", xsdUri, "tns", tnsUri); an odd
		// count makes namespaces[i + 1] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namespaces.length; i += 2) {
			String prefix = namespaces[i];
			String namespace = namespaces[i + 1];
			prefixToUri.put(prefix, namespace);
			addPrefix(prefix, namespace);
		}
	}
	
	public CustomNamespaceContent(CustomNamespaceContent parent) {
		this.parent = parent;
	}
	
	@Override
	public CustomNamespaceContent clone() {
		// The maps and each prefix set are copied, so adding namespaces to the copy leaves this
		// instance unchanged, but the parent is shared by reference.
		CustomNamespaceContent copy = new CustomNamespaceContent();
		copy.parent = this.parent;
		for ( Map.Entry<String, String> me : prefixToUri.entrySet() ) {
			copy.prefixToUri.put(me.getKey(), me.getValue());
		}
		for ( Map.Entry<String, Set<String>> me : uriToPrefix.entrySet() ) {
			copy.uriToPrefix.put(me.getKey(), new HashSet<String>(me.getValue()));
		}
		return copy;
	}

	public void addNamespace(String prefix, String namespace) {
		if (prefixToUri.containsKey(prefix)) {
			String existingNs = prefixToUri.get(prefix);
			if (namespace.equals(existingNs)) {
				// Already have it ?
			} else {
				// The prefix leaves the old URI's set; a set left empty goes, so lookups of that URI
				// fall back to the parent.
				Set<String> oldPrefixes = uriToPrefix.get(existingNs);
				oldPrefixes.remove(prefix);
				if (oldPrefixes.isEmpty()) uriToPrefix.remove(existingNs);
			}
		}
		// Rebinding a prefix replaces its URI in prefixToUri.
		prefixToUri.put(prefix, namespace);
		addPrefix(prefix, namespace);
	}

	//--------------------------------------------------------------
	// Overridden methods of javax.xml.namespace.NamespaceContext
	//--------------------------------------------------------------

	@Override
	public String getNamespaceURI(String prefix) {
		// A prefix unbound everywhere in the chain yields the empty string rather than null.
		String uri = prefixToUri.get(prefix);
		if (uri != null) {
			return uri;
		}
		if (parent != null) {
			return parent.getNamespaceURI(prefix);
		}
		return "";
	}

	@Override
	public String getPrefix(String namespaceURI) {
		Set<String> prefixes = uriToPrefix.get(namespaceURI);
		if (prefixes != null) {
			// A non-empty prefix is preferred; an empty or null prefix is returned only when the
			// set holds no other, and among several non-empty prefixes the HashSet's iteration
			// order decides.
			Iterator<String> it = prefixes.iterator();
			String ret = null;
			while (it.hasNext()) {
				String p = it.next();
				if (StringUtils.isNotNullOrEmpty(p)) {
					return p;
				}
				if (ret == null) {
					ret = p;
				}
			}
			return ret;
		}
		if (parent != null) {
			// A parent prefix that is bound here to another URI does not name this one.
			String p = parent.getPrefix(namespaceURI);
			return p == null || !prefixToUri.containsKey(p) ? p : null;
		}
		return null;
	}

	@Override
	public Iterator getPrefixes(String namespaceURI) {
		// A fresh set is returned, so callers iterating it cannot change this context's maps.
		Set<String> ret = new HashSet<String>();
		Set<String> prefixes = uriToPrefix.get(namespaceURI);
		if (prefixes != null) {
			ret.addAll(prefixes);
		}
		if (parent != null) {
			// Prefixes are matched by URI value across the whole chain, local bindings shadowing the
			// parent's.
			Map<String, String> all = getAllPrefixToNamespacePairs();
			for ( Map.Entry<String, String> me : all.entrySet() ) {
				if ( namespaceURI.equals(me.getValue()) ) {
					ret.add(me.getKey());
				}
			}
		}
		return ret.iterator();
	}
	
	public Map<String, String> getAllPrefixToNamespacePairs() {
		Map<String, String> ret = new HashMap<String, String>();
		
		// Local entries go in first and parent entries are added with putIfAbsent, so a prefix
		// rebound here hides the parent's URI; the recursion applies the same rule at every level.
		for ( Map.Entry<String, String> ns : prefixToUri.entrySet() ) {
			ret.put(ns.getKey(), ns.getValue());
		}
		
		if ( parent != null ) {
			parent.getAllPrefixToNamespacePairs().forEach(ret::putIfAbsent);
		}
		
		return ret;
	}
	
	public Map<String, String> getAllWithoutParent() {
		Map<String, String> ret = new HashMap<String, String>();
		
		for ( Map.Entry<String, String> ns : prefixToUri.entrySet() ) {
			ret.put(ns.getKey(), ns.getValue());
		}
		
		return ret;
	}

	private void addPrefix(String prefix, String namespace) {
		Set<String> prefixes = uriToPrefix.get(namespace);
		if (prefixes == null) {
			prefixes = new HashSet<String>();
			uriToPrefix.put(namespace, prefixes);
		}
		prefixes.add(prefix);
	}
	
	/**
	 * Counts only this level's prefixes; the parent's bindings are not included.
	 */
	public int size() {
		return prefixToUri.size();
	}

}
