package document;

import pdfobj.DictObject;

/**
 * A target dictionary that a structure element points at.
 */
public final class TargetElement extends DictObject {
}
