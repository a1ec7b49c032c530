/*
 * Serializable holder of two public strings, name and infor.
 */
package server;

import java.io.Serializable;

public class SongInfor implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String name;
	public String infor;
	
}
