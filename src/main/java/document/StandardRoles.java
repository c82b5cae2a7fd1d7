/*
 * Tells whether a structure role is standard within its namespace, using one fixed set for the PDF
 * 1.7 namespace and another, plus a pattern for numbered headings, for the PDF 2.0 namespace.
 */
package document;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The standard structure types of PDF 1.7 (http://iso.org/pdf/ssn) and PDF 2.0
 * (http://iso.org/pdf2/ssn).
 */
public final class StandardRoles {
	public static final Set<String> ROLES = new HashSet<String>(Arrays.asList("Document", "Part", "Art", "Sect",
			"Div", "BlockQuote", "Caption", "TOC", "TOCI", "Index", "NonStruct", "Private", "P", "H", "H1", "H2", "H3",
			"H4", "H5", "H6", "L", "LI", "Lbl", "LBody", "Table", "TR", "TH", "TD", "THead", "TBody", "TFoot", "Span",
			"Quote", "Note", "Reference", "BibEntry", "Code", "Link", "Annot", "Ruby", "RB", "RT", "RP", "Warichu",
			"WT", "WP", "Figure", "Formula", "Form"));

	public static final Set<String> ROLES_2_0 = new HashSet<String>(Arrays.asList("Document", "DocumentFragment",
			"Part", "Sect", "Div", "Aside", "NonStruct", "P", "H", "Title", "FENote", "Sub", "Lbl", "Span", "Em",
			"Strong", "Link", "Annot", "Form", "Ruby", "RB", "RT", "RP", "Warichu", "WT", "WP", "L", "LI", "LBody",
			"Table", "TR", "TH", "TD", "THead", "TBody", "TFoot", "Caption", "Figure", "Formula", "Artifact"));

	/**
	 * The namespace picks the set, and any other namespace, null included, gives false. Example:
	 * "H7" is standard under PDF 2.0 through the pattern but not under PDF 1.7, whose set stops at
	 * H6. The pattern needs a digit from 1 to 9 first, so "H0" and "H01" fail.
	 */
	public static boolean isStandard(String role, String ns) {
		if ("http://iso.org/pdf/ssn".equals(ns)) {
			return ROLES.contains(role);
		}
		// PDF 2.0 allows headings of any level: H1, H2, ... Hn
		return "http://iso.org/pdf2/ssn".equals(ns) && (ROLES_2_0.contains(role) || role.matches("H[1-9][0-9]*"));
	}

	private StandardRoles() {
	}
}
