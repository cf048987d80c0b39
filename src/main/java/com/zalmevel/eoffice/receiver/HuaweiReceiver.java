/*
 * Empty class: it declares no fields, methods or supertype, so it has no behavior.
 */
package com.zalmevel.eoffice.receiver;

public class HuaweiReceiver
{
}
