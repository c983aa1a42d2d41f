/*
 * Single operation for releasing a resource, used by CompositeDisposable.
 */
package app.disposable;

public interface Disposable
{
  void dispose();
}
