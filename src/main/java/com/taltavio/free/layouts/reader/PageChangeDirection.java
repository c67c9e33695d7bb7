/*
 * Three page-change directions, each with a fixed id of one, two or three.
 */
package com.taltavio.free.layouts.reader;

public enum PageChangeDirection 
{
	PREV( 1 ),
	NEXT( 2 ),
	RESET( 3 );
	
	int id;
	PageChangeDirection( int id ) {
		this.id = id;
	}
}
