/*
 * A screen that can be moved through by number, such as the pages of a document.
 */
package com.qo.android.quickcommon;

public interface INavigable
{
   /** The highest number goTo accepts (numbers start at 1). */
   int getMaxNavigationNumber();

   /** What the numbers count; 0 for pages. */
   int getNavigationType();

   void goTo(int numToBeNavigated);
}
