/*
 * Holds a set of Disposable objects and disposes them as a group, either for good through dispose
 * or while staying usable through clear. The set is created on the first add and is taken out
 * under the object's lock; disposeAll then runs outside the lock, so the items' dispose calls
 * never hold it. The volatile disposed flag lets callers skip the lock once disposal has happened,
 * and each method reads it again inside the lock before acting.
 */
package app.disposable;

import app.container.DisposableContainer;
import io.reactivex.internal.functions.ObjectHelper;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.List;

public final class CompositeDisposable
  implements Disposable, DisposableContainer
{
  /**
   * Null until the first add, and null again after clear or dispose; guarded by this.
   */
  OpenHashSet<Disposable> disposables;
  volatile boolean disposed;

  /**
   * Disposes every entry before reporting any failure. A single failure is rethrown through
   * wrapOrThrow, and two or more are bundled into one CompositeException.
   */
  void disposeAll(OpenHashSet<Disposable> set)
  {
    if (set == null)
      return;
    Object[] keys = set.keys();
    List<Throwable> errors = null;
    for (Object obj : keys)
    {
      // instanceof is false for null, so empty slots in the key array are skipped.
      if (obj instanceof Disposable)
      {
        try
        {
          ((Disposable)obj).dispose();
        }
        catch (Throwable ex)
        {
          // Fatal errors propagate at once instead of being collected.
          Exceptions.throwIfFatal(ex);
          if (errors == null)
            errors = new ArrayList<>();
          errors.add(ex);
        }
      }
    }
    if (errors != null)
    {
      if (errors.size() == 1)
        throw ExceptionHelper.wrapOrThrow(errors.get(0));
      throw new CompositeException(errors);
    }
  }

  @Override
  public void dispose()
  {
    if (this.disposed)
      return;
    OpenHashSet<Disposable> set;
    synchronized (this)
    {
      if (this.disposed)
        return;
      this.disposed = true;
      set = this.disposables;
      this.disposables = null;
    }
    disposeAll(set);
  }

  @Override
  public boolean remove(Disposable disposable)
  {
    ObjectHelper.requireNonNull(disposable, "disposables is null");
    if (this.disposed)
      return false;
	  
	  synchronized (this) {
		  if (this.disposed) {
			  return false;
		  }
		  // 再检查disposables
		  OpenHashSet<Disposable> set = this.disposables;
		  if (set != null && set.remove(disposable)) {
			  return true;
		  } else {
			  return false;
		  }
	  }
  }
  
  public boolean add(Disposable disposable)
  {
    ObjectHelper.requireNonNull(disposable, "disposable is null");
    if (!this.disposed)
    {
      synchronized (this)
      {
        if (!this.disposed)
        {
          OpenHashSet<Disposable> set = this.disposables;
          if (set == null)
          {
            set = new OpenHashSet<>();
            this.disposables = set;
          }
          set.add(disposable);
          return true;
        }
      }
    }
    // Reached only when the container is already disposed. The argument is disposed at once, so it
    // is not left running.
    disposable.dispose();
    
    return false;
  }

  public void clear()
  {
    if (this.disposed)
      return;
    OpenHashSet<Disposable> set;
    synchronized (this)
    {
      if (this.disposed)
        return;
      set = this.disposables;
      this.disposables = null;
    }
    disposeAll(set);
  }
}
