/*
 * Holds six date-time int fields; ZeroMemory clears all six, and GetSize reports 24.
 */
package com.veldevo.mahjong;

class JulianType
{
  int wYear;
  int wMonth;
  int wDay;
  int wHour;
  int wMinute;
  int wSecond ;
  
  void ZeroMemory()
  {
	  wYear =0;
	  wMonth=0;
	  wDay  =0;
	  wHour =0;
	  wMinute=0;
	  wSecond =0;
  }
  static int GetSize()
  {
	  return 24;
  }
  
}
