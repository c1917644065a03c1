/*
 * Orders ThemeInfo items for sorting theme lists. When grouping by type is on and the two types
 * differ, the type alone decides: type value 0 goes last and the others ascend by int value,
 * whatever the sort direction. Otherwise the chosen ThemeSortType picks one field, compared
 * ascending or descending by _sortOrderAsc; an unlisted sort type returns 0 and leaves the items
 * equal.
 */
package net.pridanex.dartslive_theme_changer;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ThemeComparator implements Comparator<ThemeInfo>
{
	private ThemeSortType _sortType;
	private boolean _sortOrderAsc = true;
	private boolean _byType = true;
	
	public ThemeComparator(ThemeSortType sortType, boolean sortOrderAsc, boolean byType ) {
		_sortType = sortType;
		_sortOrderAsc = sortOrderAsc;
		_byType = byType;
	}
	
    @Override
    public int compare( ThemeInfo a,  ThemeInfo b )
    {
        // 比較結果を int 型の数値で返す
    	int result = 0;

    	// Example: a with type value 0 and b with value 3 give 1, so a sorts after b; values 3 and
    	// 1 give 2, so the value-1 item comes first.
    	if ( _byType && (a.getType() != b.getType())) {
    		if (a.getType().getIntValue() == 0) {
    			result = 1;
    		} else if (b.getType().getIntValue() == 0) {
    			result = -1;
    		} else {
    			result = a.getType().getIntValue() - b.getType().getIntValue();
    		}
    	} else {
	    	// Also reached when both types are equal, so within one type group this field sets the
	    	// order.
	    	switch( _sortType ){
	    	case Acquire:
	    		if ( _sortOrderAsc == true ){
	    			// Sequence order; ascending puts 5 before 9, descending puts 9 before 5.
	    			result = a.getSEQ() - b.getSEQ();
	    		} else {
	    			result = b.getSEQ() - a.getSEQ();
	    		}
	    		break;

	    	case ID:
	    		// Theme number 0 always goes last in both directions. Two 0s compare as equal.
	    		if ( a.getThemeNo() == 0 ) {
	    			result = b.getThemeNo() == 0 ? 0 : 1;
	    		} else if ( b.getThemeNo() == 0 ) {
	    			result = -1;
	    		} else {
	    			if ( _sortOrderAsc == true ){
	    				result = a.getThemeNo() - b.getThemeNo();
	    			} else {
	    				result = b.getThemeNo() - a.getThemeNo();
	    			}
	    		}
	    		break;

	    	case Title:
	    		// 日本語対応
	    		Collator collator = Collator.getInstance( Locale.JAPANESE );
	    		if ( _sortOrderAsc == true ){
	    			result = collator.compare( a.getTitle(), b.getTitle() );
	    		} else {
	    			result = collator.compare( b.getTitle(), a.getTitle() );
	    		}
	    		break;

	    	case FromName:
	    		if ( _sortOrderAsc == true ){
	    			// Sender names use plain code-unit comparison, unlike the collated title sort.
	    			result = a.getFrom().compareTo( b.getFrom() );
	    		} else {
	    			result = b.getFrom().compareTo( a.getFrom() );
	    		}
				break;

	    	case Price:
	    		// A price of -1 always sorts after the others, and two -1 prices compare as equal.
	    		// Other equal prices fall back to title order, in the same direction as the price sort.
	    		if ( a.getPrice() == -1 ) {
	    			result = b.getPrice() == -1 ? 0 : 1;
	    		} else if ( b.getPrice() == -1 ) {
	    			result = -1;
	    		} else {
	    			if ( a.getPrice() == b.getPrice() ) {
	    				// 名称のソート
			    		// 日本語対応
			    		Collator cb = Collator.getInstance( Locale.JAPANESE );
			    		if ( _sortOrderAsc == true ){
			    			result = cb.compare( a.getTitle(), b.getTitle() );
			    		} else {
			    			result = cb.compare( b.getTitle(), a.getTitle() );
			    		}
	    			} else {
	    				if ( _sortOrderAsc == true ){
			    			result = a.getPrice() - b.getPrice();
			    		} else {
			    			result = b.getPrice() - a.getPrice();
			    		}
	    			}
	    		}
	    		break;

	    	default:
	    		break;
	    	}
    	}
    	return result;
    }

}
