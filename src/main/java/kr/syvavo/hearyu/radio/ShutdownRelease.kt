package kr.syvavo.hearyu.radio

import io.livekit.android.room.Room
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.WebSocket

/** 종료 시 정리: 소켓을 닫고 룸을 해제. 스코프가 취소되는 중에도 끝까지 실행되도록 NonCancellable로 감쌈 */
internal suspend fun RadioEngine.releaseAfterShutdown(socket: WebSocket?, room: Room) {
    // The socket is closed before the room is released, and 1000 is the WebSocket normal-closure
    // code.
    withContext(NonCancellable) {
        socket?.close(1000, "")
        releaseRoom(room)
    }
}
