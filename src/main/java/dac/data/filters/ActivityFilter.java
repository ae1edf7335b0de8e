/*
 * Accepts activity records timed at or before time whose key comes after the filter key by
 * isGreaterThan.
 */
package dac.data.filters;

import dac.data.ActivityData;
import dac.data.ActivityKey;

public class ActivityFilter extends GenericFilter<ActivityKey, ActivityData>
{
	private static final long serialVersionUID = -9149754494755489534L;
	private long time;

	public ActivityFilter(ActivityKey key, ActivityData data, String where, int size, long time)
	{
		super(key, data, where, size);
		this.time = time;
	}

	@Override
	public boolean satisfies(ActivityKey _key, ActivityData _data)
	{
		// These checks reject a null key or null data, since instanceof is false for null.
		if (!(_key instanceof ActivityKey))
			return false;
		if (!(_data instanceof ActivityData))
			return false;

		if (_key.getTime() > time)
			return false;

		return _key.isGreaterThan(getKey());
	}

}
