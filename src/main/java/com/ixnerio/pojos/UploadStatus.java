/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.ixnerio.pojos;

public class UploadStatus {
}
