package nodes;

/**
 * A node of the PDF structure tree.
 */
public class StructNode {
}
