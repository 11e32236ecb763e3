/*
 * Paints a container element stored in a shared short array: first its frame, then a run of child
 * nodes listed in slots from field 30. Selected containers show a scrolled, vertically centred
 * window, and others show their first entries from the top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteRenderer extends ElementOps {

	public static int getSlot(short[] data, int mainOffset, int i) { return data[mainOffset + 30 + i]; }
	public static void paintBackground(short[] data, int mainOffset, Graphics g, int width, int height) {
		ElementOps.paintBackground(data, mainOffset, g, width, height);
		int st0, p1, py;
		if(isSelected(data, mainOffset)) {
	int usedHeight = data[mainOffset + 29];
			// Selected elements paint a window of entries starting at the scroll offset (field 15
			// plus field 27); others paint from 0.
			st0 = data[mainOffset + 15] + data[mainOffset + 27];
			p1 = data[mainOffset + 16];

			// Y position with the window centred
			py = (height - usedHeight) / 2; // centre vertically
	// With height 100 and usedHeight 60, py starts at 20. If the first visible entry's field 4 is
	// 35, py becomes -15, so that entry lands at the centred start.
	py -= data[getSlot(data, mainOffset, st0) + 4];
		} else {
			st0 = 0;
			p1 = data[mainOffset + 26];
			py = 0;
		}
		if(BaseScreen2.isCode56(data[mainOffset+1])){
			TextWidget.paintBoxFrame(data, mainOffset, g, width, height);
		} else if(BaseScreen2.hasType(data[mainOffset+1])){
			if(isSelected(data, mainOffset)) {
	int markerSize = ElementOps.getImage(data, mainOffset).getHeight(6);
				TextWidget.paintBoxFrame(data, mainOffset, g, width, height + markerSize * 2);
				// The frame grows by one marker height above and below, and the entries move down
				// by one marker.
				py += markerSize;
			} else {
				TextWidget.paintBoxFrame(data, mainOffset, g, width, height);
			}
		}

		g.translate(0, py);

		for(int i=st0; i<st0+p1; i++) {
			ComponentTree.paintNode(data, getSlot(data, mainOffset, i), g);
		}

		g.translate(0, -py);
	}

	public static void setSlot(short[] data, int mainOffset, int i, int x) {
	data[mainOffset+30+i]=(short)x;
// The child records its container's offset in field 7 and its slot index in field 8, linking both
// ways.
data[x+7]=(short)mainOffset;
data[x+8]=(short)i;
}
	public static void initEntry(short[] data, int mainOffset, int i, int px, int py, int f4, int f5) {
	ElementOps.reset(data, mainOffset, 2, px, py);
	data[mainOffset+25]=(short)f4;
	data[mainOffset+26]=(short)f5;
	}
}
