package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ManifestHeader {
	final private List <ManifestClause> clauses;
	final private String                name;
	final private String                raw;

	ManifestHeader(List <ManifestClause> clauses, String name, String raw) {
		this.clauses = clauses;
		this.name = name;
		this.raw = raw;
	}
	
	/**
	 * Wraps an unparsed value as one clause named after the header, holding the raw text as a
	 * single attribute with an empty value and no directives.
	 */
	ManifestHeader(String name, String nonStandard) {
		this.name = name;
		raw = nonStandard;
		clauses = new ArrayList<ManifestClause>(1);
		AttributePair[] attrs = { new AttributePair(nonStandard, "") };
		clauses.add(new ManifestClause(name,attrs,new AttributePair[0], nonStandard));
	}

	public String getName() { return name; }

	public List <ManifestClause> 	getClauses() { return clauses; }
	
	public ManifestClause 	getClause(String name) {
		for (ListIterator<ManifestClause> it=clauses.listIterator();it.hasNext();) {
			ManifestClause clause = it.next();
			// The first matching clause wins; null if none matches.
			if (clause.getClause().equals(name)) return clause;
		}
		return null;
	}
	
	/**
	 * @return Returns the clauses.
	 */
	public List <ManifestClause> asList() {
		// The live list is returned, so callers' changes alter this header.
		return clauses;
	}
		
	/**
	 * Returns the header as the requirements or capabilities that
	 * {@link ManifestClause#match(org.osgi.resource.Requirement, org.osgi.resource.Capability)} compares.
	 * @param namespace "osgi.native" or "osgi.ee" for one entry of the whole header; another
	 * namespace for one entry per clause in it, with the clause name as the value of the namespace
	 * attribute; null for one entry per clause in the namespace that the clause names, as in
	 * Require-Capability and Provide-Capability
	 * @return the entries
	 */
	public List <ManifestEntry> getEntries(String namespace) {
		List <ManifestEntry> ret = new ArrayList<ManifestEntry>(clauses.size());
		if ("osgi.native".equals(namespace) || "osgi.ee".equals(namespace)) {
			ret.add(new ManifestEntry(this, null, namespace));
		} else {
			for (ManifestClause clause : clauses) {
				ret.add(namespace == null ? new ManifestEntry(clause, null) : new ManifestEntry(clause, null, namespace));
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return raw;
	}
	
}
