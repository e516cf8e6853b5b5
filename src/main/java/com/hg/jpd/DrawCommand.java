/*
 * A plain holder with public fields and no behaviour; recorders and players read and write them
 * directly.
 */
package com.hg.jpd;

/**
 * One recorded Graphics2D call: its opcode, the index of the graphics context that issued it and
 * its arguments.
 */
public class DrawCommand {
	public int opcode;
	public int index;
	public Object[] args;

	public DrawCommand(int opcode, int index, Object[] args) {
		this.opcode = opcode;
		this.index = index;
		this.args = args;
	}
}
