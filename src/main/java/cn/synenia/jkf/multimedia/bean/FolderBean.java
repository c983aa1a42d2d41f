/*
 * Groups media beans of one element type under a folder's path and display name. Equality and
 * hashing rest on the path alone, which lets a HashSet or HashMap hold one entry per path. The
 * class is not Parcelable.
 */
package cn.synenia.jkf.multimedia.bean;

import androidx.annotation.Nullable;

import java.util.List;

public class FolderBean<E extends BaseBean> {

    /**
     * 媒体文件夹所在的路径
     */
    private String dir;

    /**
     * 媒体文件夹的名称
     */
    private String name;

    /**
     * Null when the folder is built with the two-argument constructor; the list passed in is kept
     * by reference.
     */
    private List<E> resourceList;

    public FolderBean(String dir, String name) {
        this.dir = dir;
        this.name = name;
    }

    public FolderBean(String dir, String name, List<E> resourceList) {
        this.dir = dir;
        this.name = name;
        this.resourceList = resourceList;
    }

    /**
     * Equality and the hash rest on dir alone, so folders with the same path are equal whatever
     * their name or list. The receiver's dir must be non-null.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof FolderBean) {
            FolderBean that = (FolderBean) obj;
            return this.dir.equals(that.dir);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return dir.hashCode();
    }

    /**
     * 获取媒体文件夹所在的路径
     * @return 路径
     */
    public String getDir() {
        return dir;
    }

    public String getFirstResourcePath() {
        // Returns the first bean's path, or null for a null or empty list; for example, a folder
        // of three videos yields the first video's path.
        if (resourceList != null && !resourceList.isEmpty()){
            return resourceList.get(0).getPath();
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getResourceCount() {
        // A missing list counts as zero items.
        return resourceList != null ? resourceList.size() : 0;
    }

    public List<E> getResourceList() {
        return resourceList;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResourceList(List<E> resourceList) {
        this.resourceList = resourceList;
    }
}
