package ru.jallezo.mdf.impl.outermost.state;

/**
 * A boolean mode of an outermost package (for example cleanup or merging), switched on and off by
 * an {@link OutermostPackageStateChanger}.
 */
public interface IOutermostPackageState
{
	public boolean getValue();

	public void setValue(boolean value);
}
