/*
 * Callback that receives one BaseBean result together with its position.
 */
package callbacks;

import cn.synenia.jkf.multimedia.bean.BaseBean;

public interface BeanCallback {
    void onItemResult(BaseBean bean, int position);
}
