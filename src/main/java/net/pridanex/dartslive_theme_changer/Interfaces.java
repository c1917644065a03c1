/*
 * Declares, as nested interfaces, callbacks for picking a file, clicking a list row, and
 * reordering or removing items, plus the positions a sortable adapter is told during a drag.
 */
package net.pridanex.dartslive_theme_changer;

import java.io.File;
import java.util.EventListener;

public class Interfaces {
	public interface FileSelectedListner{
		public void onSelectionFile(File selected);
	}
	/**
	 * リストビューのクリックイベント
	 */
	public interface ItemClickListener extends EventListener {
		/**
		 * Receives the position of the clicked row.
		 */
		public void onItemClick(int position);
	}
	public interface ItemSortListener extends EventListener {
		// アイテムの並び順変更
		public void onItemReplace(int start, int end);
		public void onItemRemove(Object remove);
	}

	public interface SortableAdapter {
		// ソート設定
		public void setSrcPosition(int pos);//ドラッグ開始位置をセット
		public void setHoverPosition(int pos);//ドラッグイベント来てるときに反応してるものをセット
		public void SetSelectedPosition(int pos);//選択項目のセット　アイテムクリック時
	}
	/**
	 * アダプタのインターフェースを定義します.
	 */
	public interface FileAdapterListner {
		public void onItemClick(int position);
	}
}
