/*
 * Follows a structure role through role maps one step at a time, tracking the current role name
 * and namespace. The constructor builds a default namespace whose role map is the document's
 * dictionary. Each isResolvable call looks up the current role in the current namespace's role map
 * and, on a hit, replaces both fields, so callers repeat it until it returns false. isStandard and
 * isCustom classify whatever pair is current at the time.
 */
package pdf.tags;

import document.Namespace;
import document.RoleNames;
import document.StandardRoles;

import pdfobj.ArrayObject;
import pdfobj.BaseObject;
import pdfobj.DictObject;
import pdfobj.NameObject;
import pdfobj.RoleMapContext;

public final class RoleMapping implements RoleDescriptor {
	public NameObject role;
	public Namespace namespace;
	public final Namespace defaultNamespace;

	/**
	 * @param role the role to be resolved.
	 * @param namespace namespace in which mapping should be resolved,
	 * {@code null} means the default namespace.
	 * @param roleMap source of the default namespace's role map.
	 */
	public RoleMapping(String role, Namespace namespace, RoleMapContext roleMap) {
		// Converts the role text into the name object type that isResolvable uses as the role map
		// key.
		this.role = RoleNames.fromString(role);
		this.namespace = namespace;

		DictObject roleMapNs = roleMap.document.getDictionary();
		Namespace defaultNs = new Namespace("http://iso.org/pdf/ssn");
		NameObject roleMapKey = NameObject.ROLE_MAP_NS;
		// The default namespace stores the document dictionary under ROLE_MAP_NS, so lookups made
		// while it is current search that dictionary.
		defaultNs.entries.put(roleMapKey, roleMapNs);
		defaultNs.markModified();
		this.defaultNamespace = defaultNs;

		// A null namespace falls back to the default, and isResolvable only ever assigns non-null
		// namespaces, so namespace is never null after construction.
		if (this.namespace == null) {
			this.namespace = this.defaultNamespace;
		}
	}

	/**
	 * @return whether the role is neither standard nor in the MathML namespace.
	 */
	public boolean isCustom() {
		if (!this.isStandard()) {
			// A non-standard role in the MathML namespace is therefore neither standard nor
			// custom.
			return !"http://www.w3.org/1998/Math/MathML".equals(this.namespace.getNamespaceName());
		}
		return false;
	}

	public String getRole() {
		return this.role.getValue();
	}

	public boolean isResolvable() {
		DictObject namespaces = this.namespace.entries.getAsDictionary(NameObject.ROLE_MAP_NS);
		BaseObject resolved = namespaces != null ? namespaces.get(this.role, true) : null;

		// A namespace without a role map dictionary, or a role missing from it, gives false and
		// leaves the state unchanged.
		if (resolved == null) {
			return false;
		}
		if (resolved.isName()) {
			// A plain name result switches to the default namespace, whatever namespace the lookup
			// used.
			this.role = (NameObject) resolved;
			this.namespace = this.defaultNamespace;
		} else if (resolved.isArray()) {
			ArrayObject array = (ArrayObject) resolved;
			NameObject newRole = null;
			DictObject ns = null;
			// An array needs a role name at index 0 and a namespace dictionary at index 1. A
			// one-element array, or a missing name or dictionary, returns false without changing
			// the state.
			if (array.size() > 1) {
				newRole = array.getAsName(0);
				ns = array.getAsDictionary(1);
			}
			if (newRole == null || ns == null) {
				return false;
			}
			this.role = newRole;
			// Later steps use the role map of this new namespace.
			this.namespace = new Namespace(ns);
		} else {
			return false;
		}
		return true;
	}

	public boolean isStandard() {
		String role = this.getRole();

		// A role is checked only against the standard set of its own namespace, so a role in the
		// PDF 2.0 namespace is tested against the PDF 2.0 set alone.
		return "http://iso.org/pdf/ssn".equals(this.namespace.getNamespaceName()) && StandardRoles.isStandard(role, "http://iso.org/pdf/ssn")
			|| "http://iso.org/pdf2/ssn".equals(this.namespace.getNamespaceName()) && StandardRoles.isStandard(role, "http://iso.org/pdf2/ssn");
	}

	public Namespace getNamespace() {
		return this.namespace;
	}
}
