/*
 * Empty class with no fields or methods.
 */
package com.lorvavik.huibo;

public class DateAdapter{
}
