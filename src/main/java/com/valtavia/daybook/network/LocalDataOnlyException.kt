/*
 * Fixed-message IllegalStateException for features with no local processing in device-storage
 * mode.
 */
package com.valtavia.daybook.network

class LocalDataOnlyException :
    IllegalStateException(
        "기기 보관 모드에서는 고객 자료를 서버로 보내지 않습니다. 이 기능의 로컬 처리가 준비되지 않았습니다."
    )
