package pdf.tags;

import document.Namespace;

public interface RoleDescriptor {
	/**
	 * @return whether the role is standard in the PDF 1.7 or PDF 2.0 namespace.
	 */
	boolean isStandard();

	/**
	 * @return whether the role is neither standard nor in the MathML namespace.
	 */
	boolean isCustom();

	/**
	 * @return the role name.
	 */
	String getRole();

	/**
	 * Follows the role mapping one step.
	 *
	 * @return whether a mapping was found and applied.
	 */
	boolean isResolvable();

	/**
	 * The namespace of the current role. It may change after isResolvable succeeds.
	 */
	Namespace getNamespace();
}
