package com.lornerex.dialog;

/** Only declared as a field type by the service; nothing builds it. */
public class ExitDialog {
}
